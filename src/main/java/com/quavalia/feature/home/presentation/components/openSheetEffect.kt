/*
 * Sets the open flag before showing the sheet, which is the reverse of the order
 * dismissSheetEffect uses.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun openSheetEffect(sheetState: SheetState, sheetOpen: MutableState<Boolean>) {
    sheetOpen.value = true
    delay(1)
    sheetState.show()
}
