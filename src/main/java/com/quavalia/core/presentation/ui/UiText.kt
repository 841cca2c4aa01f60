/*
 * Models UI text that may be either a literal or a resource ID with format arguments. Resolution
 * is deferred until a composition or a Context is available.
 */
package com.quavalia.core.presentation.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Text for the UI that is either already known ([DynamicString]) or a string resource with its
 * format arguments ([StringResource]), resolved only where a composition or a context is at hand.
 */
sealed interface UiText {
    data class DynamicString(val value: String) : UiText

    /**
     * This is a plain class, not a data class, so two instances with the same ID and arguments are
     * not equal.
     */
    class StringResource(
        @StringRes val id: Int,
        vararg val args: Any,
    ) : UiText

    /**
     * Inside a composition, stringResource reads the current configuration, so the text follows a
     * locale change on recomposition.
     */
    @Composable
    fun asString(): String = when (this) {
        is DynamicString -> value
        is StringResource -> stringResource(id, *args)
    }

    fun asString(context: Context): String = when (this) {
        is DynamicString -> value
        is StringResource -> context.getString(id, *args)
    }
}
