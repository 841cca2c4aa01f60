/*
 * Handles app self-updates as a pipeline: it fetches an update manifest over HTTP, downloads the
 * package with the system DownloadManager into the external cache, reports download progress by
 * id, checks the file's MD5 against the manifest, and installs it through an ackpine install
 * session. The caller drives the order. The manifest from fetchUpdateManifest feeds
 * enqueueDownload, whose id is polled through checkDownloadStatus. verifyUpdate and
 * enqueueDownload both resolve the file through manifest.getDestinationFilename, so verification
 * finds exactly what was downloaded. Only the install path publishes to the shared status flow;
 * the download and verify methods return their results directly.
 */
package com.quavalia.feature.updates.data

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.usecases.GetUpdatesManifestUrlUseCase
import com.quavalia.feature.updates.domain.UpdateManifest
import com.quavalia.feature.updates.domain.UpdateService
import com.quavalia.feature.updates.domain.UpdateServiceError
import com.quavalia.feature.updates.domain.UpdateServiceInstallReason
import com.quavalia.feature.updates.domain.UpdateServiceStatus
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.solrudev.ackpine.installer.InstallFailure
import ru.solrudev.ackpine.installer.PackageInstaller
import ru.solrudev.ackpine.installer.createSession
import ru.solrudev.ackpine.installer.parameters.InstallerType
import ru.solrudev.ackpine.session.SessionResult
import ru.solrudev.ackpine.session.await
import ru.solrudev.ackpine.session.progress
import ru.solrudev.ackpine.session.parameters.Confirmation
import timber.log.Timber

/**
 * Service for checking, downloading, installing and managing app updates.
 *
 * The AndroidUpdateServiceImpl checks a remote site for updates. If an
 * update is available, it is downloaded and presented to the user for
 * installation.
 */
class AndroidUpdateServiceImpl (
    private val applicationContext: Context,
    private val httpClient: HttpClient,
    private val getUpdatesManifestUrlUseCase: GetUpdatesManifestUrlUseCase,
    private val networkMonitorService: NetworkMonitorService
) : UpdateService {

    /**
     * Starts at Idle and is written only by installUpdate and onInstallFailure, so download states
     * never appear here unless the caller publishes them elsewhere.
     */
    private val statusFlow = MutableStateFlow<UpdateServiceStatus>(UpdateServiceStatus.Idle)
    /**
     * Exposed read-only; being backed by a StateFlow, a new collector first receives the latest
     * status rather than waiting for the next change.
     */
    override val status = statusFlow.asSharedFlow()


    /**
     * Fetches the update manifest from the remote server.
     *
     *  @return the update manifest, if available.
     */
    override suspend fun fetchUpdateManifest(): UpdateManifest? = when {
        // Skip if not online
        !networkMonitorService.isOnline().value -> null

        // Attempt to get the manifest
        else -> try {
            // The URL is resolved on every call, so a changed manifest URL takes effect on the
            // next fetch.
            val url = getUpdatesManifestUrlUseCase.execute()
            // The response body is deserialized into the DTO and mapped to the domain type; a
            // malformed body throws here and ends in the catch below.
            fromDto(httpClient.get(url).body<UpdateManifestDto>())
        } catch (e: Exception) {
            // Every failure, from URL lookup through network, parsing or mapping, collapses to
            // null, the same result as being offline, so callers cannot tell the cases apart.
            null
        }
    }

    /**
     * Enqueues a download task for the specified update manifest.
     *
     * @param manifest The update manifest containing the necessary information for the download.
     * @return The ID of the enqueued download task.
     * @throws IllegalStateException if the output file cannot be created.
     * @see UpdateManifest
     */
    override fun enqueueDownload(manifest: UpdateManifest): Long {
        // Get the download manager
        val downloadManager = applicationContext
            .getSystemService(DownloadManager::class.java)!!

        // Create output file
        val file = applicationContext.externalCacheDir?.let(manifest::getDestinationFilename)
            ?: throw IllegalStateException("Failed to create output file")

        // Create the download request
        val request = DownloadManager.Request(Uri.parse(manifest.url))
            .setTitle("Remote Clocking Update")
            .setDescription("Downloading release v${manifest.versionString}-${manifest.versionCode}")
            .setDestinationUri(file.toUri())

        // Enqueue the download
        return downloadManager.enqueue(request)
    }

    /**
     * Checks if a downloaded update file exists and matches the manifest checksum.
     *
     * @param manifest The update manifest.
     * @return True if the file exists and its checksum matches, false otherwise.
     */
    override suspend fun verifyUpdate(manifest: UpdateManifest): Boolean {
        // Get the file destination
        val file = applicationContext.externalCacheDir?.let(manifest::getDestinationFilename)

        // Skip if file doesn't exist
        if (file?.exists() != true) {
            // A null external cache directory also lands here, so false means either no download
            // exists or storage is unavailable.
            return false
        }

        // Calculate the file checksum
        return MD5Calculator()
            .calculateChecksum(file!!)
            .uppercase() == manifest.checksum.uppercase()
    }

    /**
     * Installs the update package.
     *
     * @param activityContext The Activity context for launching the installation intent.
     * @param packageUri The URI of the package file to install.
     */
    override suspend fun installUpdate(activityContext: Any, packageUri: String) {
        // The installer is bound to the application context, not to the passed activity context.
        val packageInstaller = PackageInstaller.getInstance(applicationContext)
        val packageFileUri = Uri.parse(packageUri)

        // The whole session runs on the IO dispatcher, and the caller stays suspended until the
        // session result is handled.
        withContext(Dispatchers.IO) {
            try {
                Timber.d("Installing package from $packageFileUri")

                // Create install session
                val session = packageInstaller.createSession(packageFileUri!!) {
                    // The system confirmation prompt is shown as soon as the session is ready, not
                    // deferred to a notification.
                    confirmation = Confirmation.IMMEDIATE
                    // Uses the platform's session-based package installer rather than the
                    // intent-based one.
                    installerType = InstallerType.SESSION_BASED
                    // Forces the user to confirm even where the platform might allow a silent
                    // update.
                    requireUserAction = true
                }

                // Collect the progress
                session.progress
                    .onEach { Timber.d("Progress: $it") }
                    .launchIn(this)

                // Get installation result
                when (val result = session.await()) {
                    // Handle success
                    is SessionResult.Success -> {
                        // Success is the only path to InstallComplete; update replaces whatever
                        // status was there before.
                        Timber.i("Package installation completed.")
                        statusFlow.update { UpdateServiceStatus.InstallComplete }
                    }

                    is SessionResult.Error -> {
                        // The failure cause is logged first, then translated into an app-level
                        // reason by onInstallFailure.
                        Timber.e("Package installation failed: ${result.cause}")
                        onInstallFailure(result.cause)
                    }
                }

            } catch (ce: CancellationException) {
                // This catch must stay before the generic Exception catch, because
                // CancellationException is itself an Exception subclass. Cancellation is reported
                // with the same Aborted reason as a user abort.
                Timber.w("Installation canceled.")
                statusFlow.update { UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.Aborted) }

            } catch (e: Exception) {
                // Failures outside the session result, such as session creation errors, are
                // reported as UnknownError.
                Timber.e("Failed to install package: $e")
                statusFlow.update { UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.UnknownError) }
            }
        }
    }

    /**
     * Checks the status of a download task.
     *
     * @param downloadId The ID of the download task.
     * @return The status of the download task.
     */
    override fun checkDownloadStatus(downloadId: Long): UpdateServiceStatus {
        // Get the download manager
        val downloadManager = applicationContext
            .getSystemService(DownloadManager::class.java)!!

        // Query the download by id
        val result = downloadManager
            .query(DownloadManager.Query().setFilterById(downloadId))
            .apply {
                // No row means DownloadManager has no record of this id, so the cursor is closed
                // and the return inside apply exits checkDownloadStatus with Idle.
                if (!moveToFirst()) {
                    close()
                    return UpdateServiceStatus.Idle
                }
            }

        // Get the current download status
        val status = result.getInt(result.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        // TOTAL_SIZE_BYTES is -1 while the server has not yet reported the size.
        val total  = result.getLong(result.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        val bytes  = result.getLong(result.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))

        // Close cursor
        result.close()

        // Map the Android download status to the app's download status
        return when (status) {
            // Paused counts as downloading, and progress is the float ratio of downloaded to total
            // bytes. For example, 2,500,000 of 10,000,000 bytes gives 0.25. A total of zero gives
            // NaN or Infinity instead of an exception because the division is on floats. Pending
            // and any unknown status fall to Idle.
            DownloadManager.STATUS_PAUSED,
            DownloadManager.STATUS_RUNNING  -> UpdateServiceStatus.Downloading(bytes.toFloat() / total.toFloat())
            // This only means the transfer finished; the content is checked separately by
            // verifyUpdate.
            DownloadManager.STATUS_SUCCESSFUL-> UpdateServiceStatus.DownloadComplete
            // The REASON column is not read, so every failure cause maps to the same error.
            DownloadManager.STATUS_FAILED   -> UpdateServiceStatus.DownloadFailed(UpdateServiceError.DownloadFailed)
            else -> UpdateServiceStatus.Idle
        }
    }

    /**
     * Translates each ackpine InstallFailure subtype into one UpdateServiceInstallReason and
     * publishes it as InstallFailed. Each branch logs before it updates the flow.
     */
    private fun onInstallFailure(error: InstallFailure) = when (error) {
        is InstallFailure.Aborted -> {
            Timber.e("Installation aborted")
            statusFlow.update {
                UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.Aborted)
            }
        }

        is InstallFailure.Blocked -> {
            Timber.e("Installation blocked")
            statusFlow.update {
                UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.Blocked)
            }
        }

        is InstallFailure.Conflict -> {
            Timber.e("Installation failed due to conflicting package")
            statusFlow.update {
                UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.Conflict)
            }
        }

        is InstallFailure.Incompatible -> {
            Timber.e("Installation failed due to incompatible package")
            statusFlow.update {
                UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.Incompatible)
            }
        }

        is InstallFailure.Invalid -> {
            Timber.e("Installation failed due to invalid package")
            statusFlow.update {
                UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.InvalidPackage)
            }
        }

        is InstallFailure.Storage -> {
            // Storage failures surface to the UI as StorageFull.
            Timber.e("Installation failed due to insufficient storage")
            statusFlow.update {
                UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.StorageFull)
            }
        }

        else -> {
            // Any InstallFailure subtype not matched above ends here as UnknownError, so new
            // subtypes still produce a failed status.
            Timber.e("Installation failed due to unknown reason")
            statusFlow.update {
                UpdateServiceStatus.InstallFailed(UpdateServiceInstallReason.UnknownError)
            }
        }
    }
}
