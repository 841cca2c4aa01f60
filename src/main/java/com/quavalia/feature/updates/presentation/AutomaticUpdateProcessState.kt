/*
 * Closed set of phases for the automatic update process, held as processState in
 * AutomaticUpdateState, which defaults to CheckingForUpdate.
 */
package com.quavalia.feature.updates.presentation

sealed interface AutomaticUpdateProcessState {

    data object CheckingForUpdate : AutomaticUpdateProcessState

    data object DownloadingUpdate : AutomaticUpdateProcessState

    data object VerifyingUpdate : AutomaticUpdateProcessState

    data object InstallingUpdate : AutomaticUpdateProcessState

    data object Idle : AutomaticUpdateProcessState
}
