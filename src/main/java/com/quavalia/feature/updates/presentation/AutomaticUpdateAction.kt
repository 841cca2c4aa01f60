package com.quavalia.feature.updates.presentation

import android.content.Context
import com.quavalia.feature.updates.domain.UpdateCheckSource

/**
 * User intents for the automatic-update pipeline.
 */
sealed interface AutomaticUpdateAction {
    /**
     * Start an update check.
     */
    data class CheckForUpdates(
        val source: UpdateCheckSource,
    ) : AutomaticUpdateAction

    /**
     * Confirm the update.
     */
    data object ConfirmUpdate : AutomaticUpdateAction

    /**
     * Cancel the update.
     */
    data object CancelUpdate : AutomaticUpdateAction

    /**
     * Start the installation.
     */
    data class StartInstallation(
        val activityContext: Context,
    ) : AutomaticUpdateAction

    /**
     * Accept the metered-network block and download
     * anyway.
     */
    data object ConfirmMeteredDownload : AutomaticUpdateAction

    /**
     * Dismiss the metered-network block.
     */
    data object DismissMeteredBlock : AutomaticUpdateAction
}
