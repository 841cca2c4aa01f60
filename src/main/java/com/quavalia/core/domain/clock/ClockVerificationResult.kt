package com.quavalia.core.domain.clock

/**
 * Outcome of verifying a clocking attempt.
 */
sealed interface ClockVerificationResult {
    /** Clock allowed. */
    data object Allowed : ClockVerificationResult

    /**
     * Kept separate from UnknownEmployee and EmployeeNotActive so each refusal can be reported
     * differently.
     */
    data object EmployeeNotAllowed : ClockVerificationResult

    /**
     * Allowed is the only success outcome. Every other object here is a refusal or a failure.
     */
    data object InvalidTag : ClockVerificationResult

    /** Employee already clocked in. */
    data object EmployeeAlreadyClockedIn : ClockVerificationResult

    /** Employee not clocked in. */
    data object EmployeeNotClockedIn : ClockVerificationResult

    /** Employee already clocked out. */
    data object EmployeeAlreadyClockedOut : ClockVerificationResult

    /** The verification result could not be saved. */
    data object FailedToSaveVerificationResult : ClockVerificationResult

    /** Clock refused due to a time penalty. */
    data object TimePenalty : ClockVerificationResult

    /** The credential did not resolve to a known employee. */
    data object UnknownEmployee : ClockVerificationResult

    /** The employee is not active. */
    data object EmployeeNotActive : ClockVerificationResult

    /** The capture step of the verification failed. */
    data object CaptureFailure : ClockVerificationResult

    /** The authenticator rejected the identity. */
    data object AuthenticatorFailure : ClockVerificationResult
}
