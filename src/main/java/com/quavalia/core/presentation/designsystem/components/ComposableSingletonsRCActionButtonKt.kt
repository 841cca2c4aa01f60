/*
 * Lays out RCActionButton in a single stored composable lambda, one call per combination of
 * colors, icon, enabled state and loading state. Every onClick is an empty lambda, so pressing any
 * of these buttons does nothing.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.ChevronRight

/**
 * Holds only one internal lambda, kept in a val so the same instance is reused.
 */
object `ComposableSingletons$RCActionButtonKt` {

    // Sample column showing each button variant.
    internal val `lambda$-1072721191`: @Composable () -> Unit = @Composable {
        // Fills the available space, pads by Spacing.large and separates the buttons by
        // Spacing.medium.
        Column(
            modifier = Modifier.fillMaxSize().padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            RCActionButton(
                text = "Regular",
                onClick = {}
            )
            // Takes both colors from MaterialTheme, so they follow the active color scheme.
            RCActionButton(
                text = "Different Colors",
                onClick = {},
                backgroundColour = MaterialTheme.colorScheme.surfaceBright,
                foregroundColor = MaterialTheme.colorScheme.onSurface
            )
            RCActionButton(
                text = "With Icon",
                onClick = {},
                icon = ChevronRight
            )
            RCActionButton(
                text = "Disabled",
                onClick = {},
                enabled = false
            )
            // Sets the disabled state and the icon together, so both show on one button.
            RCActionButton(
                text = "Disabled With Icon",
                onClick = {},
                enabled = false,
                icon = ChevronRight
            )
            // Only isLoading is set here, so it is shown apart from the other states.
            RCActionButton(
                text = "Loading",
                onClick = {},
                isLoading = true
            )
        }
    }
}
