/*
 * Stages of fingerprint enrolment: outside the flow, waiting for a capture, then capture succeeded
 * or failed.
 */
package com.quavalia.feature.employees.presentation

sealed interface EnrolFingerprintProcessState {
    data object NotInFlow : EnrolFingerprintProcessState
    data object AwaitingCapture : EnrolFingerprintProcessState
    data object CaptureSuccess : EnrolFingerprintProcessState
    data object CaptureFailure : EnrolFingerprintProcessState
}
