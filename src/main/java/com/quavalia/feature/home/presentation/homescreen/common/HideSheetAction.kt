/*
 * Hides a bottom sheet, either by suspending directly or by launching the hide and passing the
 * sheet state, dismiss callback and visibility flag to a completion handler.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HideSheetAction(private val sheetState: SheetState) {
    suspend operator fun invoke() = sheetState.hide()
}

private class HideSheetAndDismissAction(
  private val coroutineScope: CoroutineScope,
  private val sheetState: SheetState,
  private val onDismiss: () -> Unit,
  private val showSheet: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // invokeOnCompletion fires on success, failure or cancellation, so an interrupted hide still
    // reaches the handler.
    coroutineScope
      .launch { hideSheet(sheetState) }
      .invokeOnCompletion(SheetHideCompletion(sheetState, onDismiss, showSheet))
  }
}
