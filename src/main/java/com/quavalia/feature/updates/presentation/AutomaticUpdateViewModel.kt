/*
 * Runs the in-app update flow: it fetches an update manifest, compares it with the installed
 * version code, and lets decideUpdateGate choose between a confirmation prompt, a metered-data
 * advisory or block, and a forced download. Downloads are polled until they finish, and the
 * package is then verified and handed to the update service for installation. Screen state is a
 * Compose-observed AutomaticUpdateState, while one-off outcomes go out through a channel as
 * events. The last fetched manifest is kept in a field that later steps read, so downloadUpdate
 * and startInstallation do nothing until checkForUpdates has stored a non-null manifest. A
 * collector on the service's status stream also reports install and download failures.
 */
package com.quavalia.feature.updates.presentation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import com.quavalia.feature.updates.domain.UpdateCheckSource
import com.quavalia.feature.updates.domain.UpdateGateOutcome
import com.quavalia.feature.updates.domain.UpdateManifest
import com.quavalia.feature.updates.domain.UpdateService
import com.quavalia.feature.updates.domain.UpdateServiceStatus
import com.quavalia.feature.updates.domain.decideUpdateGate
import java.io.File
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import timber.log.Timber

/**
 * The clock defaults to UTC system time and is read only when the update gate is decided, so a
 * fixed Clock can be passed in to pin that decision.
 */
class AutomaticUpdateViewModel(
    private val applicationContext: Context,
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val updateService: UpdateService,
    private val networkMonitorService: NetworkMonitorService,
    private val clock: Clock = Clock.systemUTC(),
) : ViewModel() {

    /**
     * The version fields are read once, when the object is built. Every later change replaces the
     * whole object through copy, which is what lets Compose observers recompose.
     */
    var state by mutableStateOf(
        AutomaticUpdateState(
            processState = AutomaticUpdateProcessState.Idle,
            currentVersionCode = getDeviceInfoUseCase.getVersionCode(),
            currentVersionString = getDeviceInfoUseCase.getVersionString(),
        )
    )
        private set

    /**
     * checkForUpdates overwrites this on each check, setting it to null when a fetch fails. The
     * download, installation and status-failure paths all read it.
     */
    private var manifest: UpdateManifest? by mutableStateOf(null)

    /**
     * Channel() has rendezvous capacity, so a send waits until a collector takes the event.
     * receiveAsFlow hands each event to only one collector.
     */
    private val eventChannel = Channel<AutomaticUpdateEvent>()
    val events = eventChannel.receiveAsFlow()

    init {
        viewModelScope.launch {
            // This collector lives as long as viewModelScope. An install failure is reported only
            // while a manifest is held, but the process state returns to Idle either way.
            updateService.status.collect { status ->
                when (status) {
                    is UpdateServiceStatus.InstallFailed -> {
                        if (manifest != null) {
                            emitEvent(
                                AutomaticUpdateEvent.OnUpdateFailed(
                                    status.reason.toAutomaticUpdateError()
                                )
                            )
                        }
                        state = state.copy(processState = AutomaticUpdateProcessState.Idle)
                    }
                    is UpdateServiceStatus.DownloadFailed -> {
                        emitEvent(AutomaticUpdateEvent.OnDownloadFailed)
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Each event is sent from its own coroutine, so the caller does not suspend while the
     * rendezvous channel waits for a collector.
     */
    private fun emitEvent(event: AutomaticUpdateEvent) {
        viewModelScope.launch {
            withContext(Dispatchers.Main) {
                eventChannel.send(event)
            }
        }
    }

    fun onAction(action: AutomaticUpdateAction) =
        when (action) {
            is AutomaticUpdateAction.CheckForUpdates -> checkForUpdates(action.source)

            is AutomaticUpdateAction.ConfirmUpdate -> {
                // The prompt is closed before the download starts, so it does not stay open during
                // progress.
                state = state.copy(isConfirmationPromptOpen = false)
                downloadUpdate()
            }

            AutomaticUpdateAction.ConfirmMeteredDownload -> {
                // User explicitly consented to downloading over a metered connection.
                // Dismiss the advisory and proceed with the download.
                state = state.copy(isMeteredAdvisoryOpen = false)
                downloadUpdate()
            }

            AutomaticUpdateAction.DismissMeteredBlock -> {
                // User dismissed the metered-blocked notice; no download is started.
                state = state.copy(meteredBlockedVersion = null)
                // For event consumers, dismissing the metered block ends the same way as finding
                // no update.
                emitEvent(AutomaticUpdateEvent.OnNoUpdateAvailable)
            }

            is AutomaticUpdateAction.StartInstallation -> startInstallation(action.activityContext)

            // Only UI state is reset here. The manifest is kept, and no Job from downloadUpdate is
            // held, so a polling coroutine that is already running keeps going.
            AutomaticUpdateAction.CancelUpdate -> {
                state = state.copy(
                    processState = AutomaticUpdateProcessState.Idle,
                    isConfirmationPromptOpen = false,
                    isMeteredAdvisoryOpen = false,
                )
                emitEvent(AutomaticUpdateEvent.OnUpdateCancelled)
            }
        }

    private fun checkForUpdates(source: UpdateCheckSource) {
        // CheckingForUpdate is set before launching, so the UI reflects it right away instead of
        // after the fetch starts.
        state = state.copy(processState = AutomaticUpdateProcessState.CheckingForUpdate)

        viewModelScope.launch {
            val currentVC = getDeviceInfoUseCase.getVersionCode()

            // A failed fetch stores null here, which also turns later download or install actions
            // into no-ops.
            manifest = withContext(Dispatchers.IO) {
                updateService.fetchUpdateManifest()
            }

            // The delegated property cannot be smart-cast, and another check could overwrite it. A
            // local snapshot keeps the value used below stable.
            val craftedManifest = manifest

            if (craftedManifest == null) {
                Timber.e("Failed to fetch update manifest")
                emitEvent(AutomaticUpdateEvent.OnNoUpdateAvailable)
                state = state.copy(processState = AutomaticUpdateProcessState.Idle)
                return@launch
            }

            Timber.d("Current Version Code: $currentVC")
            Timber.d("Manifest Version Code: ${craftedManifest.versionCode}")

            if (!craftedManifest.shouldUpdate(currentVC)) {
                Timber.i("No updates available")
                emitEvent(AutomaticUpdateEvent.OnNoUpdateAvailable)
                state = state.copy(processState = AutomaticUpdateProcessState.Idle)
                return@launch
            }

            // For example, versionString "2.3.1" and versionCode 231 give the label "2.3.1-231",
            // used in state for display.
            val updateVersionString = "${craftedManifest.versionString}-${craftedManifest.versionCode}"
            val onMobile = networkMonitorService.isOnMobileData()
            val now = clock.instant()

            // The outcome depends on the manifest, on what triggered the check, on whether the
            // device is on mobile data, and on the current instant from the injected clock.
            val outcome = decideUpdateGate(
                craftedManifest,
                source,
                onMobile,
                now,
            )

            Timber.d("Update gate outcome: $outcome (source=$source)")

            when (outcome) {
                UpdateGateOutcome.ShowConfirmationPrompt -> {
                    openConfirmationPrompt(craftedManifest, updateVersionString)
                }

                // No download starts. meteredBlockedVersion stays set until DismissMeteredBlock
                // clears it.
                UpdateGateOutcome.ShowMeteredBlockedMessage -> {
                    state = state.copy(
                        processState = AutomaticUpdateProcessState.Idle,
                        hasAvailableUpdate = true,
                        meteredBlockedVersion = updateVersionString,
                        updateVersion = updateVersionString,
                    )
                }

                // Nothing downloads until the user sends ConfirmMeteredDownload or CancelUpdate.
                UpdateGateOutcome.ShowMeteredAdvisory -> {
                    state = state.copy(
                        processState = AutomaticUpdateProcessState.Idle,
                        hasAvailableUpdate = true,
                        isMeteredAdvisoryOpen = true,
                        updateVersion = updateVersionString,
                    )
                }

                // The download starts without asking the user.
                UpdateGateOutcome.ForceDownload -> {
                    state = state.copy(
                        processState = AutomaticUpdateProcessState.Idle,
                        hasAvailableUpdate = true,
                        isMandatory = craftedManifest.mandatory,
                        updateVersion = updateVersionString,
                    )
                    downloadUpdate()
                }
            }
        }
    }

    private fun openConfirmationPrompt(craftedManifest: UpdateManifest, updateVersionString: String) {
        // processState goes back to Idle because the flow now waits for ConfirmUpdate or
        // CancelUpdate.
        state = state.copy(
            processState = AutomaticUpdateProcessState.Idle,
            hasAvailableUpdate = true,
            isMandatory = craftedManifest.mandatory,
            isConfirmationPromptOpen = true,
            updateVersion = updateVersionString,
        )
    }

    private fun downloadUpdate() {
        if (manifest == null) return

        // Before starting a new download, check whether a valid package has already been downloaded.
        viewModelScope.launch {
            // externalCacheDir can be null, for example when external storage is unavailable. Then
            // fileExists is false and a fresh download is enqueued.
            val destination: File? = applicationContext.externalCacheDir?.let {
                manifest!!.getDestinationFilename(it)
            }

            val fileExists = withContext(Dispatchers.IO) {
                destination?.exists() == true
            }

            // An earlier file is reused only if verifyUpdate passes; otherwise control falls
            // through and downloads again. On reuse, processState is left at VerifyingUpdate.
            if (fileExists) {
                state = state.copy(
                    processState = AutomaticUpdateProcessState.VerifyingUpdate,
                )
                val isUpdateValid = withContext(Dispatchers.IO) {
                    updateService.verifyUpdate(manifest!!)
                }
                if (isUpdateValid) {
                    emitEvent(AutomaticUpdateEvent.OnUpdateReadyForInstallation)
                    return@launch
                }
            }

            state = state.copy(processState = AutomaticUpdateProcessState.DownloadingUpdate)
            // Unlike the status checks, enqueueDownload is called on the coroutine's current
            // dispatcher rather than on IO.
            val downloadId = updateService.enqueueDownload(manifest!!)

            Timber.d("Download ID: $downloadId")
            Timber.d("Checking download status for ID: $downloadId")

            // The loop checks status, updates state, waits 250 ms, and exits only after
            // DownloadComplete or DownloadFailed. The wait also runs once after a terminal status.
            var downloadFinished: Boolean
            var downloadStatus = withContext(Dispatchers.IO) {
                updateService.checkDownloadStatus(downloadId)
            }

            while (true) {
                when (downloadStatus) {
                    UpdateServiceStatus.DownloadComplete -> {
                        Timber.d("Download complete for ID: $downloadId")
                        downloadFinished = true
                        emitEvent(AutomaticUpdateEvent.OnUpdateReadyForInstallation)
                        // Progress is set to 1f, but processState stays DownloadingUpdate until
                        // installation or a failure changes it.
                        state = state.copy(downloadProgress = 1f)
                    }

                    is UpdateServiceStatus.DownloadFailed -> {
                        Timber.d("Download failed for ID: $downloadId")
                        // This path emits OnDownloadFailed, and the status collector in init also
                        // emits it whenever the service stream reports DownloadFailed.
                        downloadFinished = true
                        emitEvent(AutomaticUpdateEvent.OnDownloadFailed)
                        state = state.copy(processState = AutomaticUpdateProcessState.Idle)
                    }

                    is UpdateServiceStatus.Downloading -> {
                        // A progress of 0.4 logs "40.0%" and stores 0.4 as downloadProgress.
                        Timber.d("Downloading: ${downloadStatus.progress * 100}%")
                        downloadFinished = false
                        state = state.copy(downloadProgress = downloadStatus.progress)
                    }

                    else -> {
                        Timber.d("Unknown download status: $downloadStatus")
                        // Any other status keeps polling. There is no timeout, so only a terminal
                        // status or cancellation of viewModelScope ends the loop.
                        downloadFinished = false
                    }
                }

                delay(250)

                if (downloadFinished) {
                    break
                }

                Timber.d("Checking download status for ID: $downloadId")
                downloadStatus = withContext(Dispatchers.IO) {
                    updateService.checkDownloadStatus(downloadId)
                }
            }
        }
    }

    private fun startInstallation(activityContext: Context) {
        if (manifest == null) return

        viewModelScope.launch {
            val destination: File? = applicationContext.externalCacheDir?.let {
                manifest!!.getDestinationFilename(it)
            }
            val fileExists = withContext(Dispatchers.IO) {
                destination?.exists() == true
            }

            // fileExists already implies a non-null destination, but the explicit check is what
            // lets the compiler treat destination as non-null for Uri.fromFile.
            if (destination != null && fileExists) {
                // The update has already been downloaded.

                state = state.copy(
                    processState = AutomaticUpdateProcessState.VerifyingUpdate,
                )
                // The package is verified again before every install, even if it was verified when
                // downloadUpdate found it.
                val isUpdateValid = withContext(Dispatchers.IO) {
                    updateService.verifyUpdate(manifest!!)
                }

                if (!isUpdateValid) {
                    Timber.e("The update file is not valid.")
                    emitEvent(AutomaticUpdateEvent.OnUpdateFailed(AutomaticUpdateError.InvalidPackage))
                    return@launch
                }

                Timber.i("The update file is valid. Starting installation...")
                state =
                    state.copy(processState = AutomaticUpdateProcessState.InstallingUpdate)
                // The service gets the activity context and a file-scheme URI string for the
                // cached package. processState stays InstallingUpdate unless an InstallFailed
                // status resets it.
                updateService.installUpdate(activityContext, Uri.fromFile(destination).toString())
            } else {
                Timber.e("The update has not been downloaded yet")
                // A missing file is reported with the same InvalidPackage error as a file that
                // fails verification.
                emitEvent(AutomaticUpdateEvent.OnUpdateFailed(AutomaticUpdateError.InvalidPackage))
                return@launch
            }
        }
    }
}
