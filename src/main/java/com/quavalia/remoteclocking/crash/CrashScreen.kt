/*
 * Renders a full-screen crash report with Jetpack Compose, plus design-time previews of it.
 * CrashScreen holds no state of its own: the caller supplies the text and both callbacks, and the
 * screen only displays the text and forwards button clicks. The layout nests Surface, Box, Card
 * and Column. The message area takes the Column's leftover height so the buttons stay on the card.
 */
package com.quavalia.remoteclocking.crash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * Full-screen crash report. Shows the given cause [message] in a scrollable area,
 * with actions to share the report ([onShare]) or close the screen ([onClose]).
 */
@Composable
fun CrashScreen(
    message: String,
    onShare: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // safeDrawingPadding comes before padding, so the card is first kept clear of system bars
        // and cutouts and then inset by a further Spacing.large.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(Spacing.large),
            contentAlignment = Alignment.Center,
        ) {
            // fillMaxHeight(0.85f) takes 85% of the Box's inner height. For example, 2000px
            // available gives a 1700px card, which the Box centers vertically.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.85f),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(Spacing.large),
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "The app stopped unexpectedly",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    Text(
                        text = "Cause",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // weight(1f) gives this Box whatever height remains after the titles, the
                    // buttons and the spacedBy gaps. verticalScroll then lets a long message
                    // scroll within that space rather than pushing the buttons out of view.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = message,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Both buttons fill the width. Share is the filled, primary action and Close
                    // is outlined.
                    Button(
                        onClick = onShare,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Share report")
                    }
                    OutlinedButton(
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Close")
                    }
                }
            }
        }
    }
}

/**
 * Both previews use the same density with different pixel widths. At 440 dpi, 1080px is about
 * 393dp and 2160px about 785dp, so the layout can be checked at a narrow and a wide width.
 */
@Preview(device = "spec:width=1080px,height=2340px,dpi=440")
@Preview(device = "spec:width=2160px,height=2340px,dpi=440")
@Composable
private fun CrashScreenPreview() {
    RemoteClockingTheme {
        // The callbacks are empty lambdas because a preview has no host to act on the clicks.
        CrashScreen(
            message = "java.lang.IllegalStateException: Something went wrong before the app could start.",
            onShare = {},
            onClose = {},
        )
    }
}
