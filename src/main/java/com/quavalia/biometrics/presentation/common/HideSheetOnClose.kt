/*
 * Hides the given bottom sheet, suspending until its animation completes.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.material3.SheetState

private suspend fun hideSheet(
    sheetState: SheetState,
) {
    sheetState.hide()
}
