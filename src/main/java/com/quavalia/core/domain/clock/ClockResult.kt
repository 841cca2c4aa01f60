/*
 * Closed set of singleton clocking outcomes, so exhaustive when-expressions over it need no else
 * branch.
 */
package com.quavalia.core.domain.clock

sealed interface ClockResult {
    data object Allowed : ClockResult
    data object TimePenalty : ClockResult

    /**
     * Rejections tied to the employee's record or clock state; later groups cover authenticator or
     * capture failures and a failed save.
     */
    data object UnknownEmployee : ClockResult
    data object EmployeeNotActive : ClockResult
    data object EmployeeNotAllowed : ClockResult
    data object EmployeeAlreadyClockedIn : ClockResult
    data object EmployeeAlreadyClockedOut : ClockResult
    data object EmployeeNotClockedIn : ClockResult

    data object AuthenticatorFailure : ClockResult
    data object CaptureFailure : ClockResult

    data object FailedToSaveResult : ClockResult
}
