/*
 * Gives each ClockMode its display pair: getTitle resolves a localized string resource, and
 * getIcon returns the design-system ImageVector of the same name.
 */
package com.quavalia.core.presentation.designsystem.mappers

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.R
import com.quavalia.core.presentation.designsystem.JobCosting
import com.quavalia.core.presentation.designsystem.Piecework
import com.quavalia.core.presentation.designsystem.TimeAttendance
import com.quavalia.core.presentation.designsystem.Weighing

/**
 * stringResource only works during composition, so titles can only be read from composable code.
 */
@Composable
fun ClockMode.getTitle(): String {
    // The when expression has no else, so a new ClockMode fails to compile until both mappers get
    // a branch for it.
    return when (this) {
        ClockMode.TimeAttendance -> stringResource(R.string.clock_mode_time_attendance)
        ClockMode.Piecework -> stringResource(R.string.clock_mode_piecework)
        ClockMode.Weighing -> stringResource(R.string.clock_mode_weighing)
        ClockMode.JobCosting -> stringResource(R.string.clock_mode_job_costing)
    }
}

@Composable
fun ClockMode.getIcon(): ImageVector {
    return when (this) {
        ClockMode.TimeAttendance -> TimeAttendance
        ClockMode.Piecework -> Piecework
        ClockMode.Weighing -> Weighing
        ClockMode.JobCosting -> JobCosting
    }
}
