/*
 * Shows a settings card that summarises an integer list as a count and, when clicked, opens a
 * selection dialog supplied by the caller. A remembered open flag links the card's click handler
 * to the dialog's confirm and dismiss callbacks. On confirm, the dialog closes and then onUpdate
 * receives the new list.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import kotlinx.coroutines.launch

@Composable
fun IntListSettingCard(
    title: String,
    description: String,
    value: List<Int>,
    onUpdate: (List<Int>) -> Unit,
    content: @Composable (onConfirm: (List<Int>) -> Unit, onDismiss: () -> Unit) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val isSelectDialogOpen = remember { mutableStateOf(false) }

    // The selection dialog is supplied by the caller and shown only while open.
    if (isSelectDialogOpen.value) {
        // Keyed on onUpdate so that a new onUpdate from the caller is used rather than a stale
        // captured one.
        val onConfirm =
            remember(coroutineScope, onUpdate) {
                { newValue: List<Int> ->
                    coroutineScope.launch {
                        // The dialog closes before the update is handed on, and both steps run in
                        // the same launched coroutine.
                        isSelectDialogOpen.value = false
                        onUpdate(newValue)
                    }
                    // The trailing Unit makes the lambda return Unit instead of the Job from
                    // launch, matching the types that content expects.
                    Unit
                }
            }
        val onDismiss =
            remember(coroutineScope) {
                {
                    coroutineScope.launch {
                        isSelectDialogOpen.value = false
                    }
                    Unit
                }
            }
        content(onConfirm, onDismiss)
    }

    SettingCard(
        title = title,
        description = description,
        onClick =
            remember(coroutineScope) {
                {
                    coroutineScope.launch {
                        // Setting the flag triggers a recomposition that calls content to show the
                        // dialog.
                        isSelectDialogOpen.value = true
                    }
                    Unit
                }
            },
    ) {
        // For example, listOf(1, 2, 3) shows "3 selected", and an empty list shows "0 selected".
        ValuePill("${value.size} selected")
    }
}

@Preview(showBackground = true)
@Composable
private fun IntListSettingCardPreview() {
    RemoteClockingTheme {
        IntListSettingCard(
            title = "Title",
            description = "Description",
            value = listOf(1, 2, 3),
            onUpdate = {},
            content = { _, _ -> },
        )
    }
}
