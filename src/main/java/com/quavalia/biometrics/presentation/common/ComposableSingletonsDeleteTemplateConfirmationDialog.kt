/*
 * Holds two ready-made composable lambdas that draw the delete-template confirmation dialog for a
 * sample face template with empty data and callbacks that do nothing. One of them places that
 * dialog inside a Material surface.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.utcZonedDateTimeFromLocal
import java.time.LocalDate
import java.time.LocalTime

internal object ComposableSingletonsDeleteTemplateConfirmationDialogKt {
    // Preview content: the dialog placed on a surface
    val surfaceContent: @Composable () -> Unit = {
        Surface(content = ComposableSingletonsDeleteTemplateConfirmationDialogKt.dialogContent)
    }

    // Preview content: the dialog for an empty, synchronised face template
    val dialogContent: @Composable () -> Unit = {
        DeleteTemplateConfirmationDialog(
            template = AuthenticationTemplate(
                id = 0L,
                employeeId = "",
                templateType = AuthenticationTemplateType.Face,
                templateData = ByteArray(0),
                rawImageData = ByteArray(0),
                serverId = null,
                isLocal = false,
                lastModified = utcZonedDateTimeFromLocal(
                    localDate = LocalDate.now(),
                    localTime = LocalTime.now()
                ),
                isDeleted = false
            ),
            onDismiss = {},
            onConfirm = {}
        )
    }
}
