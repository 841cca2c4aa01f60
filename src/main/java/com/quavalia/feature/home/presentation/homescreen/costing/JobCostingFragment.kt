/*
 * Job costing section of the home screen, built with Compose: two lookup selectors followed by a
 * column of clock action buttons. It keeps no state of its own; everything it shows comes from the
 * LookupState and flags it is given, and every user action goes back to the caller through a
 * callback. Search text is sent together with the LookupCategory of its selector, while picked or
 * auto-picked lookups are passed on without a category. Which clock buttons appear depends only on
 * autoInOut and isInOutDisabled.
 */
package com.quavalia.feature.home.presentation.homescreen.costing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.ClockIn
import com.quavalia.core.presentation.designsystem.ClockMark
import com.quavalia.core.presentation.designsystem.ClockOut
import com.quavalia.feature.home.presentation.homescreen.LookupState
import com.quavalia.feature.home.presentation.homescreen.common.ClockDirectionSelector
import com.quavalia.feature.home.presentation.homescreen.common.LookupSelector
import com.quavalia.feature.home.presentation.util.calculateLookupSelectorLeadingWidth

/**
 * Button sets by flag: autoInOut false with isInOutDisabled false draws Clock In, Job Complete and
 * Clock Out. autoInOut true with isInOutDisabled false draws Clock In/Out and Job Complete. With
 * isInOutDisabled true, only Job Complete is drawn, whatever autoInOut is. Job Complete is marked
 * only when currentDirection is Mark.
 */
@Composable
fun JobCostingFragment(
    autoInOut: Boolean,
    currentDirection: ClockDirection,
    isInOutDisabled: Boolean,
    lookupState: LookupState,
    onLookupSelected: (Lookup) -> Unit,
    onLookupAutoSelected: (Lookup) -> Unit,
    onLookupSearchValueUpdated: (LookupCategory, String) -> Unit,
    onClockIn: () -> Unit,
    onClockOut: () -> Unit,
    onClockAutoInOut: () -> Unit,
    onClockMark: () -> Unit
) {
    // Computed once from the whole state and handed to both selectors, so their leading areas get
    // the same width.
    val leadingWidth = calculateLookupSelectorLeadingWidth(lookupState)

    // This outer column centres its children, but the inner action column below uses
    // Alignment.Start, so the clock buttons line up on their left edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(Spacing.medium)
    ) {
        // LOOKUP VALUES
        // LOOKUP1
        LookupSelector(
            leadingWidth = leadingWidth,
            label = lookupState.lookup1Description,
            currentValue = lookupState.selectedLookup1,
            onSearchValueChanged = { onLookupSearchValueUpdated(LookupCategory.Lookup1, it) },
            availableValues = lookupState.availableLookup1Values,
            isLoading = !lookupState.lookup1Loaded,
            onValueChange = { onLookupSelected(it) },
            onAutoSelect = { onLookupAutoSelected(it) },
            isLocked = lookupState.isLocked,
            supervisorPin = lookupState.supervisorPin,
        )
        // LOOKUP2
        LookupSelector(
            leadingWidth = leadingWidth,
            label = lookupState.lookup2Description,
            currentValue = lookupState.selectedLookup2,
            onSearchValueChanged = { onLookupSearchValueUpdated(LookupCategory.Lookup2, it) },
            availableValues = lookupState.availableLookup2Values,
            isLoading = !lookupState.lookup2Loaded,
            onValueChange = { onLookupSelected(it) },
            onAutoSelect = { onLookupAutoSelected(it) },
            isLocked = lookupState.isLocked,
            supervisorPin = lookupState.supervisorPin,
        )
        // CLOCK ACTIONS
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            // CLOCK IN
            if (!autoInOut && !isInOutDisabled) {
                // Manual mode: each button is marked only when currentDirection matches it, so
                // just one of In and Out is marked at a time. Neither button is drawn when
                // isInOutDisabled is set.
                ClockDirectionSelector(
                    isClockIn = currentDirection == ClockDirection.In,
                    text = "Clock In",
                    icon = ClockIn,
                    onClick = onClockIn
                )
            } else if (autoInOut && !isInOutDisabled) {
                // Auto mode swaps the separate In and Out buttons for one combined button. It
                // stays marked for both In and Out and is unmarked only while Mark is the current
                // direction.
                ClockDirectionSelector(
                    isClockIn = currentDirection != ClockDirection.Mark,
                    text = "Clock In/Out",
                    icon = ClockIn,
                    onClick = onClockAutoInOut
                )
            }
            // MARK
            ClockDirectionSelector(
                isClockIn = currentDirection == ClockDirection.Mark,
                text = "Job Complete",
                icon = ClockMark,
                onClick = onClockMark
            )
            // CLOCK OUT
            if (!autoInOut && !isInOutDisabled) {
                // Uses the same condition as the manual Clock In button, so In and Out always
                // appear together, with Job Complete between them. In auto mode no separate Out
                // button exists, and onClockOut is never reachable from this screen.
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

/**
 * autoInOut is false here, but isInOutDisabled is true, so neither In nor Out is drawn. Only Job
 * Complete shows, and it is unmarked because the direction is Out.
 */
@Preview(showBackground = true)
@Composable
private fun JobCostingPreviewClockInOut() {
    RemoteClockingTheme {
        // All callbacks are empty lambdas and LookupState() is passed with its defaults, so taps
        // in the preview change nothing and the selectors show whatever those defaults hold.
        JobCostingFragment(
            lookupState = LookupState(),
            onLookupSelected = {},
            onLookupAutoSelected = {},
            onLookupSearchValueUpdated = { _, _ -> },
            onClockIn = {},
            onClockOut = {},
            onClockMark = {},
            onClockAutoInOut = {},
            autoInOut = false,
            isInOutDisabled = true,
            currentDirection = ClockDirection.Out,
        )
    }
}

/**
 * isInOutDisabled is true here as well, so the combined Clock In/Out branch is skipped. This
 * preview draws the same single Job Complete button as the one above.
 */
@Preview(showBackground = true)
@Composable
private fun JobCostingPreviewAutoInOut() {
    RemoteClockingTheme {
        // Only autoInOut differs from the previous preview's arguments. To see the combined
        // button, isInOutDisabled would have to be false.
        JobCostingFragment(
            lookupState = LookupState(),
            onLookupSelected = {},
            onLookupAutoSelected = {},
            onLookupSearchValueUpdated = { _, _ -> },
            onClockIn = {},
            onClockOut = {},
            onClockMark = {},
            onClockAutoInOut = {},
            autoInOut = true,
            isInOutDisabled = true,
            currentDirection = ClockDirection.Out,
        )
    }
}
