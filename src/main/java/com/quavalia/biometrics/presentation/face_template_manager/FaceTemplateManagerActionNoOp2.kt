/*
 * Same do-nothing handler; being private, it is visible only inside this file.
 */
package com.quavalia.biometrics.presentation.face_template_manager

private val FACE_TEMPLATE_MANAGER_ACTION_NO_OP: suspend (FaceTemplateManagerAction) -> Unit = {}
