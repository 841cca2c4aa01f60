package com.quavalia.feature.updates.domain

/**
 * What the app should do once an update manifest has been fetched.
 */
sealed interface UpdateGateOutcome {
    /**
     * Start the download now, even on mobile data, because the update is old enough to be forced.
     */
    data object ForceDownload : UpdateGateOutcome

    /**
     * On mobile data, but this was a manual check, so the user should be asked if they want to download.
     */
    data object ShowMeteredAdvisory : UpdateGateOutcome

    /**
     * Not on mobile data, so show a confirmation prompt to the user.
     */
    data object ShowConfirmationPrompt : UpdateGateOutcome

    /**
     * Mobile data and the automatic check → do nothing; show a status message instead.
     */
    data object ShowMeteredBlockedMessage : UpdateGateOutcome
}
