/*
 * States the update service can report, from Idle through download progress and completion to
 * install success, plus separate failures for downloading and installing, each carrying its cause.
 */
package com.quavalia.feature.updates.domain

sealed interface UpdateServiceStatus {
    data object Idle : UpdateServiceStatus
    data class Downloading(val progress: Float) : UpdateServiceStatus
    data object DownloadComplete : UpdateServiceStatus
    data object InstallComplete : UpdateServiceStatus
    data class InstallFailed(val reason: UpdateServiceInstallReason) : UpdateServiceStatus
    data class DownloadFailed(val error: UpdateServiceError) : UpdateServiceStatus
}
