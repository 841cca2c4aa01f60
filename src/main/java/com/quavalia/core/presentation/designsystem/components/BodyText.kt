/*
 * One text style of the design system, for where a screen needs small centred copy.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

/**
 * Centred body-small text, the smallest of [TitleText], [SubtitleText] and this. It takes no
 * modifier, so the caller's layout decides its width and placement.
 */
@Composable
fun BodyText(
    text: String,
) {
    // The centring applies within the width the caller gives the text.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}

/**
 * Shown in the app theme so bodySmall resolves as it does on a device.
 */
@Preview
@Composable
private fun BodyTextPreview() {
    RemoteClockingTheme {
        BodyText(
            text = "Body text",
        )
    }
}
