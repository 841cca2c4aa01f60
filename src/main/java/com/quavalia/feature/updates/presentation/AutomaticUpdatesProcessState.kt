/*
 * Names four stages of an automatic update, checking, downloading, verifying and installing, as
 * distinct singleton states.
 */
package com.quavalia.feature.updates.presentation

sealed interface AutomaticUpdatesProcessState {
    data object CheckingForUpdates : AutomaticUpdatesProcessState

    data object DownloadingUpdate : AutomaticUpdatesProcessState

    data object VerifyingUpdate : AutomaticUpdatesProcessState

    data object InstallingUpdate : AutomaticUpdatesProcessState
}
