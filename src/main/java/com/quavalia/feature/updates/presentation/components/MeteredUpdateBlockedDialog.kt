package com.quavalia.feature.updates.presentation.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.feature.updates.presentation.R

/**
 * Tells the user that downloading the available update is blocked on a metered connection.
 *
 * @param version The available version, or null to hide the dialog.
 * @param onDismiss Dismiss the dialog.
 */
@Composable
fun MeteredUpdateBlockedDialog(
    version: String?,
    onDismiss: () -> Unit,
) {
    // The version doubles as the visibility flag, so the message is never formatted without a
    // version to insert.
    if (version != null) {
        // The empty dismissButton leaves OK as the only button, and OK, back and an outside tap
        // all call onDismiss.
        ModalDialog(
            title = stringResource(R.string.title_system_update),
            onDismissRequest = onDismiss,
            confirmButton = {
                DialogConfirmButton(
                    text = stringResource(R.string.dialog_ok),
                    onClick = onDismiss,
                )
            },
            dismissButton = {},
            content = {
                Text(
                    text = stringResource(
                        R.string.metered_update_blocked_message,
                        version,
                    ),
                )
            },
        )
    }
}
