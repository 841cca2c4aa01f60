package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.SheetState

class HideSheetAction(private val sheetState: SheetState) {
    /**
     * Suspends the caller until the hide animation finishes or is cancelled.
     */
    suspend operator fun invoke() = sheetState.hide()
}
