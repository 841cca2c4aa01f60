/*
 * Hides the bottom sheet, then passes the entered PIN to the callback.
 */
package com.quavalia.core.presentation.ui

import androidx.compose.material3.SheetState
import kotlinx.coroutines.delay

private suspend fun hideAndComplete(
    sheetState: SheetState,
    onPinEntryCompleted: (String) -> Unit,
    pin: String,
) {
    sheetState.hide()
    // The callback fires only after hide() returns, plus a 10 ms pause.
    delay(10L)
    onPinEntryCompleted(pin)
}
