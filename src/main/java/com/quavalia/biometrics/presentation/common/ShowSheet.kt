/*
 * Suspends until the given bottom sheet has animated into view.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.material3.SheetState

private suspend fun showSheet(sheetState: SheetState) {
    sheetState.show()
}
