/*
 * Closed set of outcomes an automatic update flow reports, so an exhaustive `when` over it must
 * handle every one.
 */
package com.quavalia.feature.updates.presentation

sealed interface AutomaticUpdateEvent {

    data object OnUpdateReadyForInstallation : AutomaticUpdateEvent

    data object OnDownloadFailed : AutomaticUpdateEvent

    data object OnUpdateCancelled : AutomaticUpdateEvent

    /**
     * The only outcome that carries data: the AutomaticUpdateError behind the failure.
     */
    data class OnUpdateFailed(
        val error: AutomaticUpdateError
    ) : AutomaticUpdateEvent

    data object OnNoUpdateAvailable : AutomaticUpdateEvent
}
