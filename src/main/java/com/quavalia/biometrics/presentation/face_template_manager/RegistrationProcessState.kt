/*
 * Models one face-registration capture as idle, capturing or processing, ending in either Success
 * with the template id or Failure with a reason.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason

sealed interface RegistrationProcessState {
    data object Idle : RegistrationProcessState

    data object Capturing : RegistrationProcessState

    data object Processing : RegistrationProcessState

    data class Success(val templateId: Long) : RegistrationProcessState

    data class Failure(val reason: FaceRegistrationCaptureFailureReason) : RegistrationProcessState
}
