package com.quavalia.feature.updates.presentation.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.feature.updates.presentation.R

/**
 * Shown before downloading an update while on a potentially metered connection.
 *
 * @param visible Whether the dialog is visible.
 * @param onCancel Cancel the download.
 * @param onDownloadAnyway Continue downloading despite metered connection.
 */
@Composable
fun MeteredUpdateAdvisoryDialog(
    visible: Boolean,
    onCancel: () -> Unit,
    onDownloadAnyway: () -> Unit,
) {
    // When not visible, nothing is composed, so the dialog leaves composition entirely rather than
    // being hidden.
    if (visible) {
        // Back or an outside tap calls onCancel, the same as the Cancel button, so only the
        // explicit confirm button calls onDownloadAnyway.
        ModalDialog(
            title = stringResource(R.string.title_system_update),
            onDismissRequest = onCancel,
            confirmButton = {
                DialogConfirmButton(
                    text = stringResource(R.string.metered_update_advisory_download_anyway),
                    onClick = onDownloadAnyway,
                )
            },
            dismissButton = {
                DialogDismissButton(
                    text = stringResource(R.string.dialog_cancel),
                    onClick = onCancel,
                )
            },
            content = {
                Text(
                    text = stringResource(R.string.metered_update_advisory_message),
                )
            },
        )
    }
}
