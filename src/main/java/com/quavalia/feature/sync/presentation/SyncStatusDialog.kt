/*
 * Shows a modal dialog that reports the current sync state. SyncStatusDialog takes a visibility
 * flag and an ActiveSyncStatus, and picks which content fills a fixed-width rounded column. Each
 * state composable emits an icon, a title and one or two lines of text as loose siblings. The
 * caller's Column supplies their spacing and centering. The preview renders only the Idle case
 * inside the app theme.
 */
package com.quavalia.feature.sync.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Check
import com.quavalia.core.presentation.designsystem.Sync
import com.quavalia.core.presentation.designsystem.SyncProblem
import com.quavalia.core.presentation.designsystem.components.RotatingIcon
import com.quavalia.core.presentation.ui.asUiText
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import com.quavalia.feature.sync.domain.SynchronizationItem

@Composable
fun SyncStatusDialog(
    visible: Boolean,
    status: ActiveSyncStatus,
    onDismiss: () -> Unit
) {
    // When visible is false nothing is composed at all, so the dialog leaves the screen as soon as
    // the caller passes false.
    if (visible) {
        // A back press or an outside tap only calls onDismiss. The dialog stays up until the
        // caller sets visible to false.
        Dialog(
            onDismissRequest = onDismiss
        ) {
            // Fixed width in dp. The height follows whatever the chosen state emits.
            val widthPx = 320.dp
            // clip comes before background, so the surface colour is drawn inside the rounded
            // corners. The padding comes after width, so the 320 dp includes the horizontal
            // padding.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.small))
                    .background(MaterialTheme.colorScheme.surface)
                    .width(widthPx)
                    .padding(horizontal = Spacing.medium)
                    .padding(vertical = Spacing.large),
                verticalArrangement = Arrangement.spacedBy(Spacing.large),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Idle and Offline are matched by equality, and the other three with is so that
                // their item, error or message can be read. MDMError shows only its message, with
                // no icon or title.
                when (status) {
                    ActiveSyncStatus.Idle -> IdleState()
                    ActiveSyncStatus.Offline -> OfflineState()
                    is ActiveSyncStatus.Synchronizing -> SynchronizingState(status.item)
                    is ActiveSyncStatus.SynchronizationError -> ErrorState(
                        status.item,
                        status.error
                    )
                    is ActiveSyncStatus.MDMError -> Text(
                        text = status.message,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}

/**
 * Emits three children with no container of its own, so it lays out correctly only inside a Column
 * like the one in SyncStatusDialog.
 */
@Composable
fun IdleState() {
    Icon(
        modifier = Modifier.size(128.dp),
        imageVector = Check,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
    Text(
        text = "Sync Complete",
        style = MaterialTheme.typography.titleLarge
    )
    Text(
        text = "Up to date.",
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
    )
}

@Composable
fun OfflineState() {
    // Uses the same icon and error tint as ErrorState. Only the title and hint text tell the two
    // apart.
    Icon(
        modifier = Modifier.size(128.dp),
        imageVector = SyncProblem,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
    Text(
        text = "Device Offline",
        style = MaterialTheme.typography.titleLarge
    )
    Text(
        text = "Ensure the device is connected then try again.",
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * The first text line names the item that failed, and the second turns the DataError into readable
 * text.
 */
@Composable
fun ErrorState(item: SynchronizationItem, dataError: DataError) {
    // Read once here because toUiText needs a Context.
    val context = LocalContext.current
    Icon(
        modifier = Modifier.size(128.dp),
        imageVector = SyncProblem,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
    Text(
        text = "Sync Error",
        style = MaterialTheme.typography.titleLarge
    )
    Text(
        text = item.toUiText(context),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
    )
    Text(
        text = dataError.asUiText().asString(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
    )
}

@Composable
fun SynchronizingState(item: SynchronizationItem) {
    val context = LocalContext.current
    RotatingIcon(
        true,
        imageVector = Sync,
        modifier = Modifier.size(128.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
    Text(
        text = "Synchronizing",
        style = MaterialTheme.typography.titleLarge
    )
    // Unlike the matching line in ErrorState, this text has no center alignment, so wrapped item
    // text lines up at the start.
    Text(
        text = item.toUiText(context),
        style = MaterialTheme.typography.bodyLarge
    )
}

@Composable
@Preview
private fun SyncStatusDialogPreview() {
    // The theme wrapper is needed so that MaterialTheme colours and typography resolve as they do
    // in the app.
    RemoteClockingTheme {
        SyncStatusDialog(
            visible = true,
            status = ActiveSyncStatus.Idle,
            onDismiss = {}
        )
    }
}
