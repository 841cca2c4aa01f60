/*
 * Suspends while the given bottom sheet animates into view when invoked.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.SheetState

class ShowSheetAction(private val sheetState: SheetState) {
    suspend operator fun invoke() = sheetState.show()
}
