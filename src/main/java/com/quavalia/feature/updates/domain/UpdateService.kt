package com.quavalia.feature.updates.domain

import kotlinx.coroutines.flow.SharedFlow

/**
 * Update flow in order: fetch a manifest, enqueue and poll the download, verify it, then install.
 * The install context is typed Any so this domain interface stays free of Android types.
 */
interface UpdateService {
    /**
     * Current state of the update process.
     */
    val status: SharedFlow<UpdateServiceStatus>

    /**
     * Fetches the latest update manifest from the remote server.
     */
    suspend fun fetchUpdateManifest(): UpdateManifest?

    /**
     * Enqueues download of the APK.
     * @return Download ID for tracking
     */
    fun enqueueDownload(manifest: UpdateManifest): Long

    /**
     * Polls the current download status by ID.
     */
    fun checkDownloadStatus(downloadId: Long): UpdateServiceStatus?

    /**
     * Verifies the downloaded update against the manifest.
     *
     * @param manifest The update manifest containing expected checksum
     * @return true if the downloaded update passed verification.
     */
    suspend fun verifyUpdate(manifest: UpdateManifest): Boolean

    /**
     * Installs the verified APK.
     *
     * @param activityContext The current Activity context
     * @param packageUri     The platform-appropriate URI reference of the package
     */
    suspend fun installUpdate(
        activityContext: Any,
        packageUri: String,
    )
}
