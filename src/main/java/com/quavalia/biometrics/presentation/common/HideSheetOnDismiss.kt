/*
 * Suspends the caller while the given bottom sheet animates out.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.material3.SheetState

private suspend fun hideSheet(
    sheetState: SheetState,
) {
    sheetState.hide()
}
