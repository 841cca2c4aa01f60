/*
 * Completion handler for hiding a sheet: it reports the dismissal and clears the show flag once
 * the sheet is no longer visible.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

internal class SheetHideCompletion(
  private val sheetState: SheetState,
  private val onDismiss: () -> Unit,
  private val showSheet: MutableState<Boolean>
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    // The cause is ignored, and only the sheet's visibility decides.
    if (!sheetState.isVisible) {
      onDismiss()
      showSheet.value = false
    }
  }
}
