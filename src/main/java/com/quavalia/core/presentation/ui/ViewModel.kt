/*
 * Runs a suspending block on the IO dispatcher inside viewModelScope, so clearing the ViewModel
 * cancels it.
 */
package com.quavalia.core.presentation.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun ViewModel.launchIO(block: suspend () -> Unit) {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            block()
        }
    }
}
