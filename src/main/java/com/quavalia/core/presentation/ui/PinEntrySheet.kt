/*
 * Shows a bottom sheet with a numeric keypad while isOpen is true, and reports either a dismissal
 * or an entered PIN. Both exits first animate the sheet hidden in a coroutine and then call the
 * caller's callback. The sheet leaves composition only when the caller sets isOpen to false.
 */
package com.quavalia.core.presentation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.quavalia.core.presentation.designsystem.Spacing

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PinEntrySheet(
    isOpen: Boolean,
    onDismiss: () -> Unit,
    onPinEntryCompleted: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Skipping the partial state makes show() expand the sheet fully in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on its inputs, so the lambda is rebuilt only when the scope, the state or the callback
    // changes.
    val hideSheet = remember(scope, sheetState, onDismiss) {
        {
            scope.launch {
                sheetState.hide()
                delay(10L)
                onDismiss()
            }
        }
    }

    val tryPinAttempt = remember(scope, sheetState, onPinEntryCompleted) {
        { candidatePin: String ->
            scope.launch {
                sheetState.hide()
                // Unlike hideSheet, this path never calls onDismiss, so the caller must close the
                // sheet through isOpen.
                onPinEntryCompleted(candidatePin)
            }
        }
    }

    // Reruns whenever isOpen changes, but only the switch to true animates the sheet in.
    LaunchedEffect(isOpen) {
        if (isOpen) {
            sheetState.show()
        }
    }

    if (isOpen) {
        ModalBottomSheet(
            onDismissRequest = { hideSheet() },
            sheetState = sheetState,
        ) {
            Surface(
                shape = RoundedCornerShape(Spacing.medium),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(
                    modifier = Modifier.padding(Spacing.medium),
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    NumberKeypad(
                        onAccept = { candidatePin -> tryPinAttempt(candidatePin) },
                    )
                }
            }
        }
    }
}
