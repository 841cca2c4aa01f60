/*
 * Holds a suspend action handler that ignores every FaceTemplateManagerAction it receives.
 */
package com.quavalia.biometrics.presentation.face_template_manager

private val FACE_TEMPLATE_MANAGER_ACTION_NO_OP: suspend (FaceTemplateManagerAction) -> Unit = {}
