/*
 * Derives a leading width for the lookup selector from the longer of its two description labels,
 * at 16 dp per character.
 */
package com.quavalia.feature.home.presentation.util

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quavalia.feature.home.presentation.homescreen.LookupState

fun calculateLookupSelectorLeadingWidth(lookupState: LookupState): Dp {
    val maxLabelLength = listOf(lookupState.lookup1Description, lookupState.lookup2Description)
        .maxOf { label -> label.length }
    // For example, labels of 5 and 8 characters give 8 * 16 = 128 dp.
    return (maxLabelLength * 16).dp
}
