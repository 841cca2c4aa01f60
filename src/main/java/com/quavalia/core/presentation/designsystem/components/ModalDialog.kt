package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * A modal dialog layout that shows a [title] at the top,
 * content, and action buttons aligned to the end of the dialog box.
 *
 * This component handles the layout and styling of the dialog,
 * allowing you to specify the title, buttons, and content as composable functions.
 *
 * @param title The title of the dialog; not shown when empty.
 * @param onDismissRequest Callback invoked when the dialog is dismissed.
 * @param confirmButton Composable for the confirm/action button.
 * @param dismissButton Composable for the dismiss/cancel button.
 * @param content Composable content displayed between the title and the buttons.
 * @see ModalDialogPreview
 */
@Composable
fun ModalDialog(
    title: String,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    content: @Composable () -> Unit
) = Dialog(onDismissRequest = onDismissRequest) {
    // Clip comes before background so the surface colour follows the rounded corners, and the
    // padding comes after both so it lies inside the coloured area. Only the top and sides are
    // padded, so the bottom edge sits directly below the button row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.small))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = Spacing.small)
            .padding(top = Spacing.small),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An empty title drops both the text and its spacer, so content becomes the first
            // child.
            if (title.isNotEmpty()) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )
                // With spacedBy, the title-to-content gap is small + small (spacer) + small, three
                // times the gap used elsewhere.
                Spacer(Modifier.size(Spacing.small))
            }

            content()

            // The row fills the width so Arrangement.End pushes the buttons to the end edge
            // despite the column's centring.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Dismiss comes first, so the confirm button sits at the far end.
                dismissButton()
                confirmButton()
            }
        }
    }
}

@Preview
@Composable
private fun ModalDialogPreview() = RemoteClockingTheme {
    ModalDialog(
        title = "Test",
        confirmButton = {
            TextButton (
                onClick = {},
            ) {
                Text("Confirm")
            }
        },
        dismissButton = {
            TextButton(
                onClick = { },
            ) {
                Text("Dismiss")
            }
        },
        content = {
            Text("Hello! Delete this item?")
        },
        onDismissRequest = { }
    )
}
