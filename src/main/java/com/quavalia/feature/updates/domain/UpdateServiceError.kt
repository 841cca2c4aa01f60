/*
 * Closed set of failure kinds for downloading or installing updates.
 */
package com.quavalia.feature.updates.domain

sealed interface UpdateServiceError {
    data object DownloadFailed : UpdateServiceError

    data object InstallationFailed : UpdateServiceError
}
