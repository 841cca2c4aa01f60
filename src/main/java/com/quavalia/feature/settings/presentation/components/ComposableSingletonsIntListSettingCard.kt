/*
 * Holds composable lambdas that render IntListSettingCard inside a Surface, passing a dialog slot
 * that receives onUpdate and onDismiss callbacks.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

object `ComposableSingletons$IntListSettingCardKt` {

    // Preview dialog slot: shows nothing
    internal val `lambda$-2126543972`: @Composable ((List<Int>) -> Unit, () -> Unit) -> Unit = { onUpdate, onDismiss ->
        {}
    }

    /**
     * The list 1, 2, 3 goes in as label. The dialog slot never calls onUpdate or onDismiss, and
     * onUpdate would discard a list anyway, so the label stays as given.
     */
    internal val `lambda$-290686895`: @Composable () -> Unit = {
        val list = listOf(1, 2, 3)
        val onUpdate: (List<Int>) -> Unit = {}
        IntListSettingCard(title = "Int List Setting Card", description = "Some description for the setting.", label = list, onUpdate = onUpdate, dialog = `lambda$-2126543972`)
    }

    internal val `lambda$1585021686`: @Composable () -> Unit = {
        Surface(content = `lambda$-290686895`)
    }
}
