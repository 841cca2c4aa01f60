/*
 * Lets the user pick several clock modes, stored as Int codes, in a modal dialog. Edits go into
 * local state, converted from clock modes back to Ints, and reach the caller only through onUpdate
 * when confirmed; dismissing calls onDismiss and drops them.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.core.presentation.designsystem.components.MultiSelectClockModeList

@Composable
fun ClockModeSelectDialog(
    selected: List<Int>,
    onUpdate: (List<Int>) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so the working copy starts from the first selected value and is not
    // reset if selected changes later.
    var selectedClockModes by remember {
        mutableStateOf(selected)
    }

    // Confirm passes a sorted copy, so a pick of [3, 1] arrives as [1, 3].
    ModalDialog(
        title = "Clock Modes",
        onDismissRequest = { onDismiss() },
        confirmButton = {
            DialogConfirmButton(onClick = { onUpdate(selectedClockModes.sorted()) })
        },
        dismissButton = {
            DialogDismissButton(onClick = { onDismiss() })
        },
    ) {
        MultiSelectClockModeList(
            currentSelection = selected.map { it.toClockMode() },
            onSelectionChange = { newSelection -> selectedClockModes = newSelection.map { it.fromClockMode() } },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
