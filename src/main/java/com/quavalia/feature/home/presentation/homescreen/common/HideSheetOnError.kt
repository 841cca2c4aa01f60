/*
 * Error handler that closes a sheet by clearing its visibility flag and ignores the error.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.runtime.MutableState

class HideSheetOnError(private val showSheet: MutableState<Boolean>) : (Throwable) -> Unit {
    override fun invoke(errorThrowable: Throwable) {
        showSheet.value = false
    }
}
