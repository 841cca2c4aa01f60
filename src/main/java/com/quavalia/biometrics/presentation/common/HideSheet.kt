/*
 * Suspends until the given bottom sheet has finished animating hidden.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.material3.SheetState

private suspend fun hideSheet(
    sheetState: SheetState,
) {
    sheetState.hide()
}
