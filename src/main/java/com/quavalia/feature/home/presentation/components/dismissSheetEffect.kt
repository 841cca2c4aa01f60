/*
 * Closes the sheet and resets all search state: the keyboard hides, the sheet animates away, and
 * then the open and searching flags drop and the query is emptied both locally and for the caller.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal suspend fun dismissSheetEffect(
    keyboardController: SoftwareKeyboardController?,
    sheetState: SheetState,
    onSearchValueChanged: (String) -> Unit,
    sheetOpen: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
    searchValue: MutableState<String>
) {
    keyboardController?.hide()
    // SheetState.hide suspends until the hide animation ends, so the flags below change only after
    // the sheet has gone.
    sheetState.hide()
    delay(1)
    sheetOpen.value = false
    isSearching.value = false
    searchValue.value = ""
    onSearchValueChanged("")
}
