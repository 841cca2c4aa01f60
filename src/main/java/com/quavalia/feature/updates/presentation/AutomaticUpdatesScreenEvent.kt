/*
 * Lists the outcomes the updates screen can be told of, each update-available case carrying the
 * manifest it concerns.
 */
package com.quavalia.feature.updates.presentation

import com.quavalia.feature.updates.domain.UpdateManifest

sealed interface AutomaticUpdatesScreenEvent {
    data object OnNoUpdatesAvailable : AutomaticUpdatesScreenEvent

    /**
     * Both update-available events carry the same manifest type, so mandatory versus optional is
     * told apart only by which event is sent.
     */
    data class OnMandatoryUpdateAvailable(val manifest: UpdateManifest) : AutomaticUpdatesScreenEvent

    data class OnOptionalUpdateAvailable(val manifest: UpdateManifest) : AutomaticUpdatesScreenEvent

    /**
     * Carries no error detail, unlike OnUpdateFailed.
     */
    data object OnDownloadFailed : AutomaticUpdatesScreenEvent

    data class OnUpdateFailed(val error: AutomaticUpdateError) : AutomaticUpdatesScreenEvent

    data object OnUpdateReadyForInstallation : AutomaticUpdatesScreenEvent
}
