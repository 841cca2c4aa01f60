/*
 * Lists every input the face template manager accepts as a sealed set, so a when over it can be
 * exhaustive without an else branch.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import android.graphics.Bitmap

sealed interface FaceTemplateManagerAction {
    /**
     * Frame actions each wrap one Bitmap, kept as separate types for registration and
     * verification.
     */
    data class ProcessRegistrationFrame(val frame: Bitmap) : FaceTemplateManagerAction
    data class ProcessVerificationFrame(val frame: Bitmap) : FaceTemplateManagerAction
    data object BeginFaceRegister : FaceTemplateManagerAction
    data object CancelFaceRegister : FaceTemplateManagerAction
    data object BeginFaceCheck : FaceTemplateManagerAction
    data object StopFaceCheck : FaceTemplateManagerAction
    data object RequestFaceDataDelete : FaceTemplateManagerAction
    data object CancelFaceDataDelete : FaceTemplateManagerAction
    data object ToggleCameraDirection : FaceTemplateManagerAction
    data object ToggleFlash : FaceTemplateManagerAction
    /**
     * Only the confirm steps carry a template id; the request and cancel steps carry no data.
     */
    data class ConfirmFaceDataDelete(val templateId: Long) : FaceTemplateManagerAction
    data class ConfirmFaceRegister(val templateId: Long) : FaceTemplateManagerAction
    data object StartRegistrationProcess : FaceTemplateManagerAction
}
