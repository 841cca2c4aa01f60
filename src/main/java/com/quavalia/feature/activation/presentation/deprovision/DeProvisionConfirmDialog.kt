/*
 * Draws a modal dialog that asks the user to confirm de-provisioning, with a confirm button wired
 * to onConfirm and a dismiss button wired to onDismiss. The dialog holds no state of its own, so
 * the caller decides when to show it and what unsyncedCount to pass.
 */
package com.quavalia.feature.activation.presentation.deprovision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.feature.activation.presentation.R

/**
 * Confirmation dialog for de-provisioning. Shows an extra warning when
 * there are unsynced items.
 */
@Composable
internal fun DeProvisionConfirmDialog(
    unsyncedCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both the dismiss button and the dialog's own dismiss request call onDismiss, so either path
    // closes it the same way.
    ModalDialog(
        title = stringResource(R.string.deprovision_dialog_title),
        onDismissRequest = onDismiss,
        confirmButton = {
            DialogConfirmButton(
                text = stringResource(R.string.deprovision_confirm_button),
                onClick = onConfirm,
            )
        },
        dismissButton = {
            DialogDismissButton(
                text = stringResource(R.string.deprovision_dismiss_button),
                onClick = onDismiss,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
            Text(
                text = stringResource(R.string.deprovision_body),
                textAlign = TextAlign.Center,
            )
            // A count of zero or less shows only the body text, while a count of 3, for example,
            // adds the warning with 3 formatted into its string.
            if (unsyncedCount > 0) {
                Text(
                    text = stringResource(R.string.deprovision_unsynced_warning, unsyncedCount),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
