/*
 * Lists the requests the updates screen can send, from checking for updates through cancelling or
 * confirming to starting installation with a chosen manifest.
 */
package com.quavalia.feature.updates.presentation

import android.content.Context
import com.quavalia.feature.updates.domain.UpdateManifest

sealed interface AutomaticUpdatesScreenAction {
    data object CheckForUpdates : AutomaticUpdatesScreenAction

    data object CancelUpdate : AutomaticUpdatesScreenAction

    data class ConfirmUpdate(val manifest: UpdateManifest) : AutomaticUpdatesScreenAction

    /**
     * Being a data class, its equality and toString take in the held Context.
     */
    data class StartInstallation(
        val activityContext: Context,
        val manifest: UpdateManifest,
    ) : AutomaticUpdatesScreenAction
}
