/*
 * Lists the reasons a capture can fail, carried in the CaptureFailure service state.
 */
package com.quavalia.core.domain.authenticator

sealed interface AuthenticatorCaptureFailureReason {
    data object EnrolmentNotSupported : AuthenticatorCaptureFailureReason

    data object DeviceFailure : AuthenticatorCaptureFailureReason
}
