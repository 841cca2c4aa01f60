/*
 * Suspends while the given sheet state hides its sheet.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.SheetState

internal suspend fun hideSheet(sheetState: SheetState) {
  sheetState.hide()
}
