/*
 * Renders a full-width tappable card with the deactivate-device label in the theme's
 * error-container colors, passing taps straight to the caller's onClick with no confirmation step
 * of its own.
 */
package com.quavalia.feature.activation.presentation.deactivate

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quavalia.feature.activation.presentation.R

@Composable
fun DeactivateDeviceCard(onClick: () -> Unit) {
    // Starts from the elevated card color set and overrides only the container and content colors,
    // so the disabled colors keep their defaults.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors().copy(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        )
    ) {
        Text(stringResource(R.string.label_deactivate_device))
    }
}
