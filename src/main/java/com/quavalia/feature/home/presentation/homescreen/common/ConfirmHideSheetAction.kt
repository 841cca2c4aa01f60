/*
 * Suspends until the given bottom sheet finishes hiding when invoked.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.SheetState

class ConfirmHideSheetAction(private val sheetState: SheetState) {
    suspend operator fun invoke() = sheetState.hide()
}
