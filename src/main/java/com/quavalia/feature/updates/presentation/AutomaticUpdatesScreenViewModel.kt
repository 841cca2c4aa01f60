/*
 * Runs the in-app update flow for a Compose screen: it fetches a remote manifest, compares it with
 * the installed version code, downloads the package, verifies it and hands it off for
 * installation. The screen sends requests through onAction and reads the state property, which is
 * backed by a snapshot field that each step replaces with a copy. One-off outcomes go out as
 * events on a channel that the screen collects. The manifest from an availability event must come
 * back in ConfirmUpdate and StartInstallation, because both download and install find the file
 * through getDestinationFilename under externalCacheDir.
 */
package com.quavalia.feature.updates.presentation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import com.quavalia.feature.updates.domain.UpdateManifest
import com.quavalia.feature.updates.domain.UpdateService
import com.quavalia.feature.updates.domain.UpdateServiceStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class AutomaticUpdatesScreenViewModel(
    private val applicationContext: Context,
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val updateService: UpdateService
) : ViewModel() {

    /**
     * Starts in CheckingForUpdates. Every update goes through copy, so fields that a step doesn't
     * touch keep their values, and the mutableStateOf backing lets Compose see each assignment.
     */
    private var _state by mutableStateOf(
        AutomaticUpdatesScreenState(
            processState = AutomaticUpdatesProcessState.CheckingForUpdates
        )
    )

    /**
     * The default Channel() has no buffer, so each send waits until the collector takes the event,
     * and receiveAsFlow gives every event to a single collector only.
     */
    private val eventChannel = Channel<AutomaticUpdatesScreenEvent>()
    val events: Flow<AutomaticUpdatesScreenEvent> = eventChannel.receiveAsFlow()

    val state: AutomaticUpdatesScreenState
        get() = _state

    init {
        viewModelScope.launch {
            // Collects for as long as viewModelScope lives and acts only on InstallFailed, which
            // covers failures that the service reports after installUpdate has returned.
            updateService.status.collect {
                when (it) {
                    is UpdateServiceStatus.InstallFailed -> {
                        emitEvent(AutomaticUpdatesScreenEvent.OnUpdateFailed(it.reason.toAutomaticUpdateError()))
                    }

                    else -> {
                    }
                }
            }
        }
    }

    private fun setState(newState: AutomaticUpdatesScreenState) {
        _state = newState
    }

    private fun emitEvent(event: AutomaticUpdatesScreenEvent) {
        // Each event is sent in its own coroutine, so callers never suspend even while no
        // collector is listening.
        viewModelScope.launch {
            withContext(Dispatchers.Main) {
                eventChannel.send(event)
            }
        }
    }

    fun onAction(action: AutomaticUpdatesScreenAction) {
        when (action) {
            AutomaticUpdatesScreenAction.CheckForUpdates -> {
                checkForUpdates()
            }

            is AutomaticUpdatesScreenAction.ConfirmUpdate -> {
                // Only the availability flag is reset before the download starts; isMandatory and
                // updateVersion keep their values.
                setState(_state.copy(hasAvailableUpdate = false))
                downloadUpdate(action.manifest)
            }

            AutomaticUpdatesScreenAction.CancelUpdate -> {
                // Cancelling reuses the no-update event, so the screen handles it the same way as
                // having no update.
                emitEvent(AutomaticUpdatesScreenEvent.OnNoUpdatesAvailable)
            }

            is AutomaticUpdatesScreenAction.StartInstallation -> {
                startInstallation(action.activityContext, action.manifest)
            }
        }
    }

    private fun checkForUpdates() {
        viewModelScope.launch {
            // A failed fetch returns a null manifest, which is treated as having no update rather
            // than as an error.
            val currentVersionCode = getDeviceInfoUseCase.getVersionCode()
            val manifest = withContext(Dispatchers.IO) {
                updateService.fetchUpdateManifest()
            }
            if (manifest == null) {
                Timber.e("Failed to fetch update manifest")
                emitEvent(AutomaticUpdatesScreenEvent.OnNoUpdatesAvailable)
                return@launch
            }

            Timber.d("Current Version Code: $currentVersionCode")
            Timber.d("Manifest Version Code: ${manifest.versionCode}")

            // Whether the update applies is left entirely to the manifest's own comparison with
            // the installed code.
            if (!manifest.shouldUpdate(currentVersionCode)) {
                Timber.i("No updates available")
                emitEvent(AutomaticUpdatesScreenEvent.OnNoUpdatesAvailable)
                return@launch
            }

            // updateVersion joins versionString and versionCode, e.g. "2.3.1" and 45 give
            // "2.3.1-45".
            setState(
                _state.copy(
                    hasAvailableUpdate = true,
                    isMandatory = manifest.mandatory,
                    updateVersion = "${manifest.versionString}-${manifest.versionCode}"
                )
            )

            // The manifest travels inside the event so that the screen can return it later with
            // ConfirmUpdate.
            if (manifest.mandatory) {
                emitEvent(AutomaticUpdatesScreenEvent.OnMandatoryUpdateAvailable(manifest))
            } else {
                emitEvent(AutomaticUpdatesScreenEvent.OnOptionalUpdateAvailable(manifest))
            }
        }
    }

    private fun downloadUpdate(manifest: UpdateManifest) {
        viewModelScope.launch {
            // Null when external storage is unavailable; then destinationExists is false and the
            // download is enqueued anyway.
            val destination: File? = applicationContext.externalCacheDir?.let {
                manifest.getDestinationFilename(it)
            }
            val destinationExists = withContext(Dispatchers.IO) {
                destination?.exists() == true
            }
            // If an existing file fails verification, the code falls through, state moves from
            // VerifyingUpdate to DownloadingUpdate, and the file is downloaded again.
            if (destinationExists) {
                // The file has been downloaded already. We will just verify it again
                setState(_state.copy(processState = AutomaticUpdatesProcessState.VerifyingUpdate))
                val valid = withContext(Dispatchers.IO) {
                    updateService.verifyUpdate(manifest)
                }
                if (valid) {
                    emitEvent(AutomaticUpdatesScreenEvent.OnUpdateReadyForInstallation)
                    return@launch
                }
            }
            setState(_state.copy(processState = AutomaticUpdatesProcessState.DownloadingUpdate))
            val downloadId = updateService.enqueueDownload(manifest)
            Timber.d("Download ID: $downloadId")

            // Poll the download status
            var done = false
            // Polls every 250 ms until the download completes or fails, with no timeout: unknown
            // statuses keep looping. The loop stops when the scope is cancelled, because delay is
            // cancellable.
            while (!done) {
                Timber.d("Checking download status for ID: $downloadId")
                val status = withContext(Dispatchers.IO) {
                    updateService.checkDownloadStatus(downloadId)
                }
                if (status == UpdateServiceStatus.DownloadComplete) {
                    Timber.d("Download complete for ID: $downloadId")
                    done = true
                    // The ready event is sent before progress is set to 1f, so the screen may
                    // react before the bar shows full.
                    emitEvent(AutomaticUpdatesScreenEvent.OnUpdateReadyForInstallation)
                    setState(_state.copy(downloadProgress = 1f))
                } else if (status is UpdateServiceStatus.DownloadFailed) {
                    Timber.d("Download failed for ID: $downloadId")
                    done = true
                    // On failure, downloadProgress keeps its last value.
                    emitEvent(AutomaticUpdatesScreenEvent.OnDownloadFailed)
                } else if (status is UpdateServiceStatus.Downloading) {
                    // progress is a fraction, so 0.42 logs as "42.0%".
                    Timber.d("Downloading: ${status.progress * 100}%")
                    setState(_state.copy(downloadProgress = status.progress))
                } else {
                    Timber.d("Unknown download status: $status")
                }
                delay(250)
            }
        }
    }

    private fun startInstallation(activityContext: Context, manifest: UpdateManifest) {
        viewModelScope.launch {
            val currentFilename: File? = applicationContext.externalCacheDir?.let {
                manifest.getDestinationFilename(it)
            }
            val currentFilenameExists = withContext(Dispatchers.IO) {
                currentFilename?.exists() == true
            }
            // A missing file and an unavailable cache directory both report INVALID_PACKAGE.
            if (currentFilename == null || !currentFilenameExists) {
                Timber.e("The update has not been downloaded yet")
                emitEvent(AutomaticUpdatesScreenEvent.OnUpdateFailed(AutomaticUpdateError.INVALID_PACKAGE))
                return@launch
            }
            setState(_state.copy(processState = AutomaticUpdatesProcessState.VerifyingUpdate))
            // Verification runs again here even after downloadUpdate has verified the file, so
            // installation only ever follows a check made in this same call.
            val valid = withContext(Dispatchers.IO) {
                updateService.verifyUpdate(manifest)
            }
            if (!valid) {
                Timber.e("The update file is not valid.")
                emitEvent(AutomaticUpdatesScreenEvent.OnUpdateFailed(AutomaticUpdateError.INVALID_PACKAGE))
                return@launch
            }
            Timber.i("The update file is valid. Starting installation...")
            setState(_state.copy(processState = AutomaticUpdatesProcessState.InstallingUpdate))
            // processState stays InstallingUpdate afterwards, and any failure comes back through
            // the status collector in init.
            updateService.installUpdate(activityContext, Uri.fromFile(currentFilename).toString())
        }
    }
}
