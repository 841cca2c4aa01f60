/*
 * Failure handler that closes out a sheet only once it is no longer visible on screen.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

class DismissSheetOnFailure(
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
    private val showSheet: MutableState<Boolean>
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // The error itself is ignored, and a sheet that is still visible leaves both the callback
        // and the flag untouched.
        if (!sheetState.isVisible) {
            onDismiss()
            showSheet.value = false
        }
    }
}
