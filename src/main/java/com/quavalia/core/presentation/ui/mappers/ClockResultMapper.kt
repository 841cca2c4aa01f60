/*
 * Translates each clock verification outcome, from rejections and failures to Allowed, into a
 * string-resource UiText so the screen can tell the user how a clock attempt ended.
 */
package com.quavalia.core.presentation.ui.mappers

import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.presentation.ui.R
import com.quavalia.core.presentation.ui.UiText

fun ClockVerificationResult.mapClockResultToUiText(): UiText {
    // With no else branch, each new result must be given a message here before the code compiles.
    return when (this) {
        ClockVerificationResult.EmployeeNotActive -> UiText.StringResource(R.string.clock_result_not_active)
        ClockVerificationResult.EmployeeNotAllowed -> UiText.StringResource(R.string.clock_result_not_allowed)
        ClockVerificationResult.TimePenalty -> UiText.StringResource(R.string.clock_result_time_penalty)
        ClockVerificationResult.UnknownEmployee -> UiText.StringResource(R.string.clock_result_unknown_employee)
        ClockVerificationResult.AuthenticatorFailure -> UiText.StringResource(R.string.clock_result_authenticator_failure)
        ClockVerificationResult.CaptureFailure -> UiText.StringResource(R.string.clock_result_capture_failure)
        // InvalidTag points at invalid_tag_or_tag_type rather than a clock_result_ key, so editing
        // that text changes it wherever that key is used.
        ClockVerificationResult.InvalidTag -> UiText.StringResource(R.string.invalid_tag_or_tag_type)
        ClockVerificationResult.EmployeeAlreadyClockedIn -> UiText.StringResource(R.string.clock_result_already_clocked_in)
        ClockVerificationResult.EmployeeAlreadyClockedOut -> UiText.StringResource(R.string.clock_result_already_clocked_out)
        ClockVerificationResult.EmployeeNotClockedIn -> UiText.StringResource(R.string.clock_result_not_clocked_in)
        ClockVerificationResult.FailedToSaveVerificationResult -> UiText.StringResource(R.string.clock_result_failed_to_save)
        ClockVerificationResult.Allowed -> UiText.StringResource(R.string.clock_result_allowed)
    }
}
