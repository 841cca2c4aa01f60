/*
 * Holds composable lambdas that render the generic SettingCard inside a Surface, with a plain Text
 * filling its content slot.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$SettingCardKt` {

    internal val `lambda$-1006167050`: @Composable () -> Unit = {
        Text(text = "Content")
    }

    /**
     * The long description shows how the card lays out text that wraps; onUpdate is an empty
     * lambda, so nothing reacts to updates.
     */
    internal val `lambda$-1769207577`: @Composable () -> Unit = {
        val title = "Title"
        val description = "Some very long description that should wrap"
        SettingCard(title = title, description = description, onUpdate = {}, content = `lambda$-1006167050`)
    }

    internal val `lambda$-958764980`: @Composable () -> Unit = {
        Surface(content = `lambda$-1769207577`)
    }
}
