/*
 * Picks one of two string resources from a single flag and draws it as small label text on a
 * rounded, padded chip with a raised surface color.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource

import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.feature.biometrics.presentation.R

/**
 * Small pill-shaped indicator showing whether a template comes from this device or from another device.
 */
@Composable
fun TemplateSourceIndicator(isLocal: Boolean) {
    // stringResource is read during composition, so the label follows the current locale and
    // configuration.
    val text = if (isLocal) {
        stringResource(R.string.label_source_this_device)
    } else {
        stringResource(R.string.label_source_another_device)
    }

    // Clip comes before background so the fill takes the rounded shape, and padding comes last so
    // the space sits inside the colored area around the text.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = Spacing.small, vertical = Spacing.extraSmall)
    )
}
