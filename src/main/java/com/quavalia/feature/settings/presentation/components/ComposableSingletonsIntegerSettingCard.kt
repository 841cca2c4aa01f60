/*
 * Holds composable lambdas that show IntegerSettingCard with an hours sample, and the outer lambda
 * passes the inner one to Surface as its content.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

object `ComposableSingletons$IntegerSettingCardKt` {

    /**
     * No minimum or maximum is passed here, only the unit, the value 10 and a no-op onUpdate.
     */
    internal val `lambda$1610902686`: @Composable () -> Unit = {
        val unit = "hrs"
        val value = 10
        val onUpdate: (Int) -> Unit = {}
        IntegerSettingCard(title = "Numeric Unit Setting", description = "Some description for the setting.", unit = unit, value = value, onUpdate = onUpdate)
    }

    internal val `lambda$-1219388221`: @Composable () -> Unit = {
        Surface(content = `lambda$1610902686`)
    }
}
