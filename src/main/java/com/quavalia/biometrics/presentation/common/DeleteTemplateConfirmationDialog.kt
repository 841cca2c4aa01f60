/*
 * Asks the user to confirm deleting one stored authentication template, showing a centered prompt
 * with the template's type in bold below it. The confirm and dismiss buttons only forward to the
 * caller's callbacks, and a dismiss request from the dialog also calls onDismiss. The dialog
 * deletes nothing itself, so the caller decides what follows either choice. A preview renders it
 * with a local face template.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.ZonedDateTime
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.feature.biometrics.presentation.R

@Composable
fun DeleteTemplateConfirmationDialog(
    template: AuthenticationTemplate,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This when is used as an expression with no else branch, so it must stay exhaustive. Each new
    // template type therefore needs its own label here before the code compiles.
    val templateTypeText = when (template.templateType) {
        is AuthenticationTemplateType.Face -> stringResource(R.string.label_face_recognition_data)
    }

    ModalDialog(
        title = stringResource(R.string.delete_confirmation_title),
        onDismissRequest = onDismiss,
        confirmButton = {
            DialogConfirmButton(onClick = { onConfirm() })
        },
        dismissButton = {
            DialogDismissButton(onClick = { onDismiss() })
        },
        content = {
            Text(
                text = stringResource(R.string.delete_confirmation_prompt),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.size(Spacing.small))
            Text(
                text = templateTypeText,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        },
    )
}

@Preview(showBackground = true)
@Composable
private fun DeleteTemplateConfirmationDialogFacePreview() {
    RemoteClockingTheme {
        // Empty byte arrays and a null serverId are enough here, because the dialog reads only
        // templateType from the template.
        DeleteTemplateConfirmationDialog(
            template = AuthenticationTemplate(
                id = 1L,
                employeeId = "1",
                templateType = AuthenticationTemplateType.Face,
                templateData = byteArrayOf(),
                rawImageData = byteArrayOf(),
                serverId = null,
                isLocal = true,
                lastModified = ZonedDateTime.now(),
                isDeleted = false,
            ),
            onConfirm = { },
            onDismiss = { },
        )
    }
}
