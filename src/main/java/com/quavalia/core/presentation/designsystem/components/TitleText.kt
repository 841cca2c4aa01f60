/*
 * Draws text centered in the theme's displayLarge style. The private preview renders it inside
 * RemoteClockingTheme so the preview shows that theme's typography.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

@Composable
fun TitleText(
    text: String,
) {
    Text(
        text = text,
        style = MaterialTheme.typography.displayLarge,
        textAlign = TextAlign.Center,
    )
}

@Preview
@Composable
private fun TitleTextPreview() {
    RemoteClockingTheme {
        TitleText(
            text = "Title text",
        )
    }
}
