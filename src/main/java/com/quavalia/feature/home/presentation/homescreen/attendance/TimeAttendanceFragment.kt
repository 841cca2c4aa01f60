/*
 * Renders the clock-in/clock-out controls as a composable driven entirely by its parameters. It
 * chooses one of three layouts: a disabled message, a single combined selector, or separate In and
 * Out selectors. It holds no state; the caller supplies the current direction and flags and
 * receives button presses through the three callbacks. Two light/dark previews render the two
 * enabled layouts.
 */
package com.quavalia.feature.home.presentation.homescreen.attendance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.ClockIn
import com.quavalia.core.presentation.designsystem.ClockOut
import com.quavalia.feature.home.presentation.R
import com.quavalia.feature.home.presentation.homescreen.common.ClockDirectionSelector

/**
 * Nothing is remembered here, so recomposing with new flags switches the layout at once; which
 * callback can fire depends on the branch taken.
 */
@Composable
fun TimeAttendanceFragment(
    autoInOut: Boolean,
    currentDirection: ClockDirection,
    isInOutDisabled: Boolean,
    onClockIn: () -> Unit,
    onClockOut: () -> Unit,
    onClockAutoInOut: () -> Unit
) {
    Column(
        modifier = Modifier.padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The disabled check comes first, so it overrides autoInOut; while disabled, no selector
        // is shown and none of the callbacks can be invoked.
        if (isInOutDisabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.medium),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.clock_in_out_disabled))
            }
        } else {
            // Clock in/out buttons
            if (autoInOut) {
                // In auto mode the single selector ignores currentDirection and always passes
                // isClockIn = true, leaving onClockAutoInOut to handle the direction.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                    verticalAlignment = Alignment.Top,
                ) {
                    ClockDirectionSelector(
                        isClockIn = true,
                        text = "Clock In/Out",
                        icon = ClockIn,
                        onClick = onClockAutoInOut,
                    )
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Separated Clock In and Clock Out with medium gap
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each selector's flag is true when currentDirection matches its own
                        // direction; with ClockDirection.In this one gets true and the Clock Out
                        // selector gets false.
                        ClockDirectionSelector(
                            isClockIn = currentDirection == ClockDirection.In,
                            text = "Clock In",
                            icon = ClockIn,
                            onClick = onClockIn
                        )

                        ClockDirectionSelector(
                            isClockIn = currentDirection == ClockDirection.Out,
                            text = "Clock Out",
                            icon = ClockOut,
                            onClick = onClockOut
                        )
                    }
                }
            }
        }
    }
}

/**
 * Previews the two-button layout with the In direction selected; all callbacks are no-ops.
 */
@PreviewLightDark
@Composable
private fun TimeAttendanceClockInOutPreview() {
    RemoteClockingTheme {
        TimeAttendanceFragment(
            autoInOut = false,
            currentDirection = ClockDirection.In,
            isInOutDisabled = false,
            onClockIn = {},
            onClockOut = {},
            onClockAutoInOut = {},
        )
    }
}

/**
 * Previews auto mode; neither preview renders the disabled message branch.
 */
@PreviewLightDark
@Composable
private fun TimeAttendanceAutoClockInOutPreview() {
    RemoteClockingTheme {
        TimeAttendanceFragment(
            autoInOut = true,
            currentDirection = ClockDirection.In,
            isInOutDisabled = false,
            onClockIn = {},
            onClockOut = {},
            onClockAutoInOut = {},
        )
    }
}
