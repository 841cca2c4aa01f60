/*
 * Lays out the weighing screen as a stateless composable: two lookup selectors built from
 * LookupState, then picker and team totals and the current measured weight from WeighingState.
 * Every user action leaves through the three callbacks, so the caller owns the state and must pass
 * back updated LookupState and WeighingState for the screen to change. Both selectors get the same
 * leading width, lock flag, supervisor pin and selection callbacks, and only the search callback
 * is tagged with a LookupCategory. A light and dark preview renders it with mostly default state.
 */
package com.quavalia.feature.home.presentation.homescreen.weighing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewLightDark
import com.quavalia.core.domain.UnitType
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenDarker
import com.quavalia.feature.home.presentation.homescreen.LookupState
import com.quavalia.feature.home.presentation.homescreen.common.LookupSelector
import com.quavalia.feature.home.presentation.homescreen.common.TotalWell
import com.quavalia.feature.home.presentation.util.calculateLookupSelectorLeadingWidth

@Composable
fun WeighingFragment(
    lookupState: LookupState,
    weighingState: WeighingState,
    onLookupSelected: (Lookup) -> Unit,
    onLookupAutoSelected: (Lookup) -> Unit,
    onLookupSearchValueUpdated: (LookupCategory, String) -> Unit
) {
    // Computed once from the whole lookup state and passed to both selectors, so they receive the
    // same leading width.
    val leadingWidth = calculateLookupSelectorLeadingWidth(lookupState)

    // These Lookup1 fields feed the first selector, and the matching group below feeds the second
    // selector from the Lookup2 fields.
    val lookup1Description = lookupState.lookup1Description
    val lookup1Lookups = lookupState.availableLookup1Values
    val selectedLookup1 = lookupState.selectedLookup1

    val lookup2Description = lookupState.lookup2Description
    val lookup2Lookups = lookupState.availableLookup2Values
    val selectedLookup2 = lookupState.selectedLookup2

    Column(
        modifier = Modifier.padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // isLoading is the inverse of lookup1Loaded, so the selector shows loading until that flag
        // is true. Search text is wrapped with LookupCategory.Lookup1 so the shared search
        // callback can tell which selector it came from.
        LookupSelector(
            leadingWidth = leadingWidth,
            label = lookup1Description,
            currentValue = selectedLookup1,
            onSearchValueChanged = { value -> onLookupSearchValueUpdated(LookupCategory.Lookup1, value) },
            availableValues = lookup1Lookups,
            isLoading = !lookupState.lookup1Loaded,
            onValueChange = { lookup -> onLookupSelected(lookup) },
            onAutoSelect = { lookup -> onLookupAutoSelected(lookup) },
            isLocked = lookupState.isLocked,
            supervisorPin = lookupState.supervisorPin,
        )

        // Mirrors the first selector but reads the Lookup2 fields and tags search text with
        // LookupCategory.Lookup2. Selection and auto-selection go to the same callbacks as the
        // first selector, with no category attached.
        LookupSelector(
            leadingWidth = leadingWidth,
            label = lookup2Description,
            currentValue = selectedLookup2,
            onSearchValueChanged = { value -> onLookupSearchValueUpdated(LookupCategory.Lookup2, value) },
            availableValues = lookup2Lookups,
            isLoading = !lookupState.lookup2Loaded,
            onValueChange = { lookup -> onLookupSelected(lookup) },
            onAutoSelect = { lookup -> onLookupAutoSelected(lookup) },
            isLocked = lookupState.isLocked,
            supervisorPin = lookupState.supervisorPin,
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start
        ) {
            // The two cards each have weight 0.5, so after the spacing they split the row's width
            // equally. The picker total uses the primary colours and the team total uses the
            // tertiary colours, both shown as weights.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalAlignment = Alignment.Top
            ) {
                TotalWell(
                    modifier = Modifier.weight(0.5f),
                    description = "Picker Total",
                    value = weighingState.pickerTotal,
                    valueUnit = UnitType.Weight,
                    cardColor = MaterialTheme.colorScheme.primary,
                    textColor = MaterialTheme.colorScheme.onPrimary,
                )

                TotalWell(
                    modifier = Modifier.weight(0.5f),
                    description = "Team Total",
                    value = weighingState.teamTotal,
                    valueUnit = UnitType.Weight,
                    cardColor = MaterialTheme.colorScheme.tertiary,
                    textColor = MaterialTheme.colorScheme.onTertiary,
                )
            }

            // Sits below the totals in a Start-aligned column and takes its text colour from
            // RemoteClockingGreenDarker rather than from the MaterialTheme colour scheme.
            CurrentWeightIndicator(
                value = weighingState.currentMeasuredWeight,
                textColor = RemoteClockingGreenDarker
            )
        }
    }
}

/**
 * PreviewLightDark renders this once per theme. Only the two descriptions are set, so the other
 * LookupState and WeighingState fields keep their defaults and the callbacks do nothing.
 */
@Composable
@PreviewLightDark
private fun WeighingFragmentPreview() {
    RemoteClockingTheme {
        Surface {
            WeighingFragment(
                lookupState = LookupState(
                    lookup1Description = "Racks",
                    lookup2Description = "Varieties"
                ),
                weighingState = WeighingState(),
                onLookupSelected = { },
                onLookupAutoSelected = { },
                onLookupSearchValueUpdated = { _, _ -> }
            )
        }
    }
}
