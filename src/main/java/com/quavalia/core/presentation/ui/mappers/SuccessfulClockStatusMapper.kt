/*
 * Converts a successful clock status to UiText: unit and weight values become formatted dynamic
 * strings, and the fixed states become string resources.
 */
package com.quavalia.core.presentation.ui.mappers

import com.quavalia.core.domain.clock.SuccessfulClockStatus
import com.quavalia.core.domain.formatAsUnits
import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.presentation.ui.R
import com.quavalia.core.presentation.ui.UiText

fun SuccessfulClockStatus.toUiText(): UiText {
    // Only UnitValue and WeightValue carry data, so they match with is, while the other cases are
    // single instances compared by equality.
    return when (this) {
        is SuccessfulClockStatus.UnitValue -> UiText.DynamicString(this.units.formatAsUnits())
        is SuccessfulClockStatus.WeightValue -> UiText.DynamicString(this.weight.formatAsWeight())
        SuccessfulClockStatus.ClockedIn -> UiText.StringResource(R.string.clock_result_success_clocked_in)
        SuccessfulClockStatus.ClockedOut -> UiText.StringResource(R.string.clock_result_success_clocked_out)
        SuccessfulClockStatus.JobComplete -> UiText.StringResource(R.string.clock_result_success_job_complete)
        SuccessfulClockStatus.SuccessfulClock -> UiText.StringResource(R.string.clock_result_successful_clock)
    }
}
