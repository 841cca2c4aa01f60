/*
 * Closes the lookup sheet after an item is picked: it hides the keyboard, reports the item, waits
 * for the sheet to hide, then resets the open, searching and search-text state.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.quavalia.core.domain.lookup.Lookup

import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun lookupSelectorSelectItem(
    keyboardController: SoftwareKeyboardController?,
    onValueChange: (Lookup?) -> Unit,
    item: Lookup,
    sheetState: SheetState,
    onSearchValueChanged: (String) -> Unit,
    sheetOpen: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
    searchValue: MutableState<String>
) {
    keyboardController?.hide()
    onValueChange(item)
    // Suspends until the sheet has finished hiding, so the flags below change only afterwards.
    sheetState.hide()
    delay(1)
    sheetOpen.value = false
    isSearching.value = false
    // The local search text and the caller's copy are both cleared.
    searchValue.value = ""
    onSearchValueChanged("")
}
