package com.quavalia.core.presentation.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helper function to handle key entry; input is capped at six characters
internal fun handleKeyEntry(scope: CoroutineScope, key: String, keypadText: MutableState<String>) {
    scope.launch {
        // Checked when the coroutine runs, against the text at that moment.
        if (keypadText.value.length < 6) {
            keypadText.value = keypadText.value + key
        }
    }
}

// Helper function to handle backspace
internal fun handleBackspace(scope: CoroutineScope, keypadText: MutableState<String>) {
    scope.launch {
        // On empty text dropLast returns empty, so extra backspaces change nothing.
        keypadText.value = keypadText.value.dropLast(1)
    }
}

// Helper function to handle accept
internal fun handleAccept(scope: CoroutineScope, onAccept: (String) -> Unit, keypadText: MutableState<String>) {
    scope.launch {
        onAccept(keypadText.value)
    }
}
