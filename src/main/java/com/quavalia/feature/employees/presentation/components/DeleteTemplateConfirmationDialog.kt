/*
 * Builds a confirmation dialog for deleting one authentication template, naming the template's
 * kind and, for fingerprint templates, the enrolled finger posture. The code deletes nothing
 * itself: it only passes button presses and dismiss requests on to the two callbacks, so the
 * caller performs the deletion and decides when the dialog is shown. A preview renders the dialog
 * with a sample fingerprint template.
 */
package com.quavalia.feature.employees.presentation.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.FingerprintPosture
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.core.presentation.ui.mappers.mapFingerprintPostureToUiText
import com.quavalia.feature.employees.presentation.R

/**
 * Only onConfirm can lead to deletion, while both the dismiss button and a dismiss request from
 * outside the dialog call onDismiss.
 */
@Composable
fun DeleteTemplateConfirmationDialog(
    template: AuthenticationTemplate,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This when is used as a value and has no else branch, so the compiler requires a branch for
    // every template type, and adding a new type needs a label here.
    val templateTypeText = when (template.templateType) {
        is AuthenticationTemplateType.Fingerprint -> stringResource(R.string.template_type_fingerprint)
        is AuthenticationTemplateType.Face -> stringResource(R.string.template_type_face)
    }

    ModalDialog(
        title = stringResource(R.string.delete_confirmation_title),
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

            // Fingerprint templates also show which finger was enrolled
            if (template.templateType is AuthenticationTemplateType.Fingerprint) {
                // Precondition: a fingerprint template must carry a posture, because a null
                // posture throws while the dialog is being composed.
                val fingerprintPosture = template.fingerprintPosture!!
                // The posture is mapped to UI text and then resolved to a plain string here for
                // display.
                val postureText = fingerprintPosture
                    .mapFingerprintPostureToUiText()
                    .asString()

                Text(text = postureText)
            }
        },
        onDismissRequest = onDismiss,
        confirmButton = {
            DialogConfirmButton(
                onClick = { onConfirm() },
            )
        },
        dismissButton = {
            DialogDismissButton(
                onClick = { onDismiss() },
            )
        },
    )
}

/**
 * Preview only: the sample is a fingerprint template, so the posture line appears.
 */
@Preview
@Composable
private fun DeleteTemplateConfirmationDialogFingerprintPreview() {
    RemoteClockingTheme {
        DeleteTemplateConfirmationDialog(
            template = AuthenticationTemplate(
                id = 1,
                employeeGuid = "424e1cc5-4a86-42fd-aad9-31578ef0c6a3",
                templateType = AuthenticationTemplateType.Fingerprint,
                fingerprintPosture = FingerprintPosture.TUMB_LEFT,
                templateData = byteArrayOf(),
                mimeType = null,
                authFingerIndex = null,
                isEnrolled = true,
                createdAt = 0L,
                updatedAt = 0L,
                isSynchronized = false,
            ),
            onConfirm = { },
            onDismiss = { },
        )
    }
}
