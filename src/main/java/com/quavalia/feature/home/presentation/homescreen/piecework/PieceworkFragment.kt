/*
 * Renders the piecework entry form from two state objects: lookup state drives two
 * search-and-select dropdowns, and piecework state drives a quantity input and two totals cards.
 * The composable keeps no state of its own. Every user action goes to a callback supplied by the
 * caller, so a change appears on screen only after the caller passes back updated state. All three
 * inputs share one leading width so their leading elements line up. A preview renders the form
 * with fixed sample data.
 */
package com.quavalia.feature.home.presentation.homescreen.piecework

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.UnitType
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.emptyLookup
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.feature.home.presentation.homescreen.LookupState
import com.quavalia.feature.home.presentation.homescreen.common.LookupSelector
import com.quavalia.feature.home.presentation.homescreen.common.QuantitySelector
import com.quavalia.feature.home.presentation.homescreen.common.TotalWell
import com.quavalia.feature.home.presentation.util.calculateLookupSelectorLeadingWidth

/**
 * Preview leaves selectedLookup2 empty, so the second selector renders with nothing selected.
 */
@Preview
@Composable
private fun PieceworkFragmentPreview() {
    RemoteClockingTheme {
        // Every callback here is a no-op, so interacting with the preview never changes what it
        // shows.
        PieceworkFragment(
            lookupState = LookupState(
                lookup1Description = "Clocking-Type",
                availableLookup1Values = listOf(
                    Lookup("1", "Damp box", LookupCategory.Lookup1, "1", null, null),
                    Lookup("2", "Bundles", LookupCategory.Lookup1, "2", null, null)
                ),
                selectedLookup1 = Lookup("100", "MM Bags", LookupCategory.Lookup1, "100", null, null),

                lookup2Description = "Task",
                availableLookup2Values = listOf(
                    Lookup("1", "Switch tunnel", LookupCategory.Lookup1, "1", null, null),
                    Lookup("2", "From farm to warehouse", LookupCategory.Lookup1, "2", null, null)
                ),
                selectedLookup2 = emptyLookup(LookupCategory.Lookup2)
            ),
            pieceworkState = PieceworkState(
                currentQuantity = 0.0,
                teamTotal = 200.0,
                pickerTotal = 16.0
            ),
            onLookupSelected = {},
            onLookupAutoSelected = {},
            onQuantityChanged = {},
            onLookupSearchValueUpdated = { _, _ -> }
        )
    }
}

/**
 * Stateless composable: the caller owns the lookup and piecework state and must update it in
 * response to the callbacks for selections and quantity edits to take effect.
 */
@Composable
fun PieceworkFragment(
    lookupState: LookupState,
    pieceworkState: PieceworkState,
    onLookupSelected: (lookup: Lookup) -> Unit,
    onLookupAutoSelected: (lookup: Lookup) -> Unit,
    onQuantityChanged: (quantity: Double) -> Unit,
    onLookupSearchValueUpdated: (lookupCategory: LookupCategory, searchValue: String) -> Unit
) {
    // The width is computed once from the whole lookup state and passed to both selectors and the
    // quantity selector, so they align with each other.
    val leadingElementWidth = calculateLookupSelectorLeadingWidth(
        lookupState = lookupState
    )

    // Children are centred horizontally and separated by the medium spacing, which is also used as
    // padding on all sides.
    Column(
        modifier = Modifier
            .padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // The first selector is bound to the Lookup1 fields. Search text is tagged with
        // LookupCategory.Lookup1 so the caller knows which list to filter. It shows loading until
        // lookup1Loaded becomes true.
        LookupSelector(
            leadingWidth = leadingElementWidth,
            label = lookupState.lookup1Description,
            currentValue = lookupState.selectedLookup1,
            onSearchValueChanged = { searchValue ->
                onLookupSearchValueUpdated.invoke(LookupCategory.Lookup1, searchValue)
            },
            availableValues = lookupState.availableLookup1Values,
            isLoading = !lookupState.lookup1Loaded,
            onValueChange = { lookup ->
                onLookupSelected.invoke(lookup)
            },
            onAutoSelect = { lookup ->
                onLookupAutoSelected.invoke(lookup)
            },
            isLocked = lookupState.isLocked,
            supervisorPin = lookupState.supervisorPin
        )

        // Same wiring as the first selector, but for the Lookup2 fields. Manual and automatic
        // selections reach the same two callbacks as the first selector, so the caller must tell
        // the selectors apart from the Lookup it receives. Both selectors read the same isLocked
        // and supervisorPin, so they lock and unlock together.
        LookupSelector(
            leadingWidth = leadingElementWidth,
            label = lookupState.lookup2Description,
            currentValue = lookupState.selectedLookup2,
            onSearchValueChanged = { searchValue ->
                onLookupSearchValueUpdated.invoke(LookupCategory.Lookup2, searchValue)
            },
            availableValues = lookupState.availableLookup2Values,
            isLoading = !lookupState.lookup2Loaded,
            onValueChange = { lookup ->
                onLookupSelected.invoke(lookup)
            },
            onAutoSelect = { lookup ->
                onLookupAutoSelected.invoke(lookup)
            },
            isLocked = lookupState.isLocked,
            supervisorPin = lookupState.supervisorPin
        )

        // The quantity lock comes from the piecework state, independent of the lookup lock.
        // onQuantityChanged is passed through unwrapped.
        QuantitySelector(
            isLocked = pieceworkState.isQuantityLocked,
            leadingWidth = leadingElementWidth,
            currentValue = pieceworkState.currentQuantity,
            onValueChange = onQuantityChanged)

        // Top alignment keeps the two cards level at the top if their heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.Top
        ) {
            // Equal 0.5 weights split the row width evenly between the two cards. The picker total
            // uses primary colours so it stands apart from the team total.
            TotalWell(
                modifier = Modifier.weight(0.5f),
                description = "Picker Total",
                value = pieceworkState.pickerTotal,
                valueUnit = UnitType.Units,
                cardColor = MaterialTheme.colorScheme.primary,
                textColor = MaterialTheme.colorScheme.onPrimary
            )
            // Shows the team total in tertiary colours, with the same unit type as the picker
            // total.
            TotalWell(
                modifier = Modifier.weight(0.5f),
                description = "Team Total",
                value = pieceworkState.teamTotal,
                valueUnit = UnitType.Units,
                cardColor = MaterialTheme.colorScheme.tertiary,
                textColor = MaterialTheme.colorScheme.onTertiary
            )
        }

    }
}
