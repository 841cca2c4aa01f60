/*
 * Lists the reasons a face registration capture can fail as a sealed interface, so a `when` over
 * it is exhaustive only when every case is handled. Most cases are singleton data objects that
 * need no state and compare by identity.
 */
package com.quavalia.core.domain.authenticator

sealed interface FaceRegistrationCaptureFailureReason {
    data object FaceTooSmall : FaceRegistrationCaptureFailureReason
    data object Blurred : FaceRegistrationCaptureFailureReason
    data object TooDark : FaceRegistrationCaptureFailureReason
    data object TooBright : FaceRegistrationCaptureFailureReason
    data object EyesOrMouthMissing : FaceRegistrationCaptureFailureReason
    data object FlatImage : FaceRegistrationCaptureFailureReason
    data object NotEnoughFrames : FaceRegistrationCaptureFailureReason
    data object NoForwardPortrait : FaceRegistrationCaptureFailureReason
    data object ScreenDetected : FaceRegistrationCaptureFailureReason
    /**
     * The only case that carries data: the id and number of the other employee, kept as separate
     * values so a caller can report either one.
     */
    data class AlreadyRegisteredToAnotherEmployee(val employeeId: String, val employeeNumber: Int) : FaceRegistrationCaptureFailureReason
    data object GeneralFailure : FaceRegistrationCaptureFailureReason
}
