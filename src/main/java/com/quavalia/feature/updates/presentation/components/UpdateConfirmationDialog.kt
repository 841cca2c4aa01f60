/*
 * Renders an update prompt only while the caller-owned visible flag is true, so the dialog never
 * hides itself and the caller must clear the flag from onCancel or onConfirm. In mandatory mode,
 * cancelling is removed entirely, leaving confirm as the only way out.
 */
package com.quavalia.feature.updates.presentation.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog

@Composable
fun UpdateConfirmationDialog(
    visible: Boolean,
    mandatory: Boolean,
    updateVersion: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    if (visible) {
        // When mandatory, dismiss requests are ignored rather than forwarded, and the empty
        // dismissButton slot renders nothing.
        ModalDialog(
            title = if (mandatory) "Mandatory Update" else "Update Available",
            onDismissRequest = { if (!mandatory) onCancel() },
            dismissButton = {
                if (!mandatory) {
                    DialogDismissButton(text = "Not now", onClick = { onCancel() })
                }
            },
            confirmButton = {
                DialogConfirmButton(onClick = { onConfirm() })
            },
        ) {
            // The version is prefixed with "v", so passing "1.2.0" shows "Release v1.2.0 will be
            // installed."
            Text("Release v$updateVersion will be installed.")
        }
    }
}
