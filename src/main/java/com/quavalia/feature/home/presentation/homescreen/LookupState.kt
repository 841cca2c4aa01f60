package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.emptyLookup

/**
 * Holds the lookup state for Lookup 1 and Lookup 2,
 * including available values and the currently selected items.
 */
data class LookupState(
    val lookup1Description: String = "Lookup 1",
    val lookup2Description: String = "Lookup 2",
    val availableLookup1Values: List<Lookup> = emptyList(),
    val availableLookup2Values: List<Lookup> = emptyList(),
    val lookup1Loaded: Boolean = false,
    val lookup2Loaded: Boolean = false,
    val selectedLookup1: Lookup = emptyLookup(LookupCategory.Lookup1),
    val selectedLookup2: Lookup = emptyLookup(LookupCategory.Lookup2),
    val isLocked: Boolean = false,
    val supervisorPin: String = "",
)
