/*
 * Gives previews a card that fills the width and shows only a centred text inside medium padding.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * A stand-in card for previews: it shows only [text], in place of a card that needs a view model.
 */
@Composable
fun PreviewCard(
    text: String,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The box also fills the card's width, so that Alignment.Center centres the text
        // horizontally and not just within the text's own width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = text)
        }
    }
}
