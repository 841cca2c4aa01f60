package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

// Preview content: an unchecked BooleanSettingCard with a no-op change handler, shown on a Surface.
internal object BooleanSettingCardSingletons {
    /**
     * The empty handler means tapping never changes `checked` here.
     */
    val settingCard: @Composable () -> Unit = {
        BooleanSettingCard(
            title = "Boolean Setting",
            description = "Some description for the setting.",
            value = false,
            onUpdate = {},
        )
    }

    /**
     * Surface supplies the theme's background and content colour.
     */
    val surfacedSettingCard: @Composable () -> Unit = {
        Surface(content = settingCard)
    }
}
