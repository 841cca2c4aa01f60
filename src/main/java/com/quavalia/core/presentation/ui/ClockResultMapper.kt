/*
 * Maps each clock attempt outcome to a localized string resource wrapped in UiText, so
 * presentation code can show a message without handling resource ids itself.
 */
package com.quavalia.core.presentation.ui

import com.quavalia.core.domain.clock.ClockResult

/**
 * This when expression has no else branch, so it compiles only while it covers every ClockResult
 * case; a new case needs its own branch and string resource here.
 */
fun ClockResult.toUiText(): UiText {
    return when (this) {
        ClockResult.Allowed -> UiText.StringResource(R.string.clock_result_allowed)
        ClockResult.AuthenticatorFailure -> UiText.StringResource(R.string.clock_result_authenticator_failure)
        ClockResult.CaptureFailure -> UiText.StringResource(R.string.clock_result_capture_failure)
        ClockResult.EmployeeAlreadyClockedIn -> UiText.StringResource(R.string.clock_result_already_clocked_in)
        ClockResult.EmployeeAlreadyClockedOut -> UiText.StringResource(R.string.clock_result_already_clocked_out)
        ClockResult.EmployeeNotActive -> UiText.StringResource(R.string.clock_result_not_active)
        ClockResult.EmployeeNotAllowed -> UiText.StringResource(R.string.clock_result_not_allowed)
        ClockResult.EmployeeNotClockedIn -> UiText.StringResource(R.string.clock_result_not_clocked_in)
        ClockResult.FailedToSaveResult -> UiText.StringResource(R.string.clock_result_failed_to_save)
        ClockResult.TimePenalty -> UiText.StringResource(R.string.clock_result_time_penalty)
        ClockResult.UnknownEmployee -> UiText.StringResource(R.string.clock_result_unknown_employee)
    }
}
