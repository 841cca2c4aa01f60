/*
 * Shows a modal bottom sheet that offers two import sources, internal and external storage, each
 * as a full-width tonal button built by ImportSource. The caller decides, through the two flags,
 * which sources have importable data. Each button is enabled only when its flag is true, and its
 * label changes to a "no data" message when the flag is false. Tapping a button calls the matching
 * callback and nothing else, so hiding the sheet after a selection is left to the caller.
 */
package com.quavalia.feature.data_management.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Phone
import com.quavalia.core.presentation.designsystem.Usb

@Composable
fun ImportSourceSelectionDialog(
    hasImportableDataOnInternalStorage: Boolean,
    hasImportableDataOnExternalStorage: Boolean,
    onInternalSelect: () -> Unit,
    onExternalSelect: () -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // onDismiss is passed by position as the dismiss request, so swiping the sheet down or tapping
    // outside it calls the caller's handler.
    ModalBottomSheet(
        onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier.padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start
        ) {
            // For example, hasImportableDataOnInternalStorage = false gives a disabled button
            // reading "No data on internal storage", so onInternalSelect cannot fire.
            ImportSource(
                hasImportableDataOnInternalStorage,
                if (hasImportableDataOnInternalStorage) {
                    "Import from internal storage"
                } else {
                    "No data on internal storage"
                },
                Phone,
                onClick = onInternalSelect
            )
            // Mirrors the internal option, so the two sources are enabled and labelled
            // independently of each other.
            ImportSource(
                hasImportableDataOnExternalStorage,
                if (hasImportableDataOnExternalStorage) {
                    "Import from external storage"
                } else {
                    "No data on external storage"
                },
                Usb,
                onClick = onExternalSelect
            )
        }
    }
}

@Composable
fun ImportSource(enabled: Boolean, text: String, icon: ImageVector, onClick: () -> Unit,) {
    // Only the enabled container and content colours are overridden with tertiary values. The
    // disabled colours keep the tonal defaults, so an unavailable source still looks different.
    FilledTonalButton(
        onClick,
        enabled = enabled,
        colors = ButtonDefaults.filledTonalButtonColors().copy(
            containerColor = MaterialTheme.colorScheme.tertiary,
            contentColor = MaterialTheme.colorScheme.onTertiary
        )
    ) {
        Row(
            modifier = Modifier
                .padding(Spacing.small)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The content description is null because the text beside the icon already names the
            // source.
            Icon(icon, null)
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Preview()
@Composable
private fun ImportSourcePreview() {
    RemoteClockingTheme {
        // Renders the mixed case: internal is disabled with its "no data" label, and external is
        // enabled.
        ImportSourceSelectionDialog(
            hasImportableDataOnInternalStorage = false,
            hasImportableDataOnExternalStorage = true,
            onInternalSelect = {},
            onExternalSelect = {},
            onDismiss = {}
        )
    }
}
