/*
 * User actions the about screen sends to its view model.
 */
package com.quavalia.feature.about.presentation

import android.content.Context

sealed interface AboutScreenAction {
    data class OpenAppDetails(val context: Context) : AboutScreenAction
}
