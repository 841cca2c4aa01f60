/*
 * Compose UI for the update check that runs before the rest of the app continues.
 * AutomaticUpdateScreen collects the view model's one-shot events, starts the check once, and
 * passes state to AutomaticUpdatesScreenRoot, which stays stateless and only renders state and
 * forwards actions. Update-available events store the manifest in remembered state. Confirming the
 * update and starting installation later read that manifest back. Failures surface as toasts, and
 * both "no updates" and an install failure hand control back through onNoUpdateRequired.
 */
package com.quavalia.feature.updates.presentation

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.BodyText
import com.quavalia.core.presentation.designsystem.components.RCAlertDialog
import com.quavalia.core.presentation.designsystem.components.ScrollableColumnView
import com.quavalia.core.presentation.designsystem.components.SubtitleText
import com.quavalia.core.presentation.designsystem.components.TitleText
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.updates.domain.UpdateManifest
import org.koin.androidx.compose.koinViewModel

/**
 * The when has no else branch, so as an expression it must cover every AutomaticUpdateError case
 * to compile; a new case needs a message here.
 */
fun AutomaticUpdateError.toUiText(): String =
    when (this) {
        AutomaticUpdateError.STORAGE_FULL -> "Not enough free storage to complete the update"
        AutomaticUpdateError.INSTALL_CONFLICT ->
            "Installation conflict; this update cannot be installed over the existing package"
        AutomaticUpdateError.INSTALL_ABORTED -> "Installation was aborted"
        AutomaticUpdateError.INSTALL_BLOCKED ->
            "Installation was blocked by the system or another process"
        AutomaticUpdateError.INSTALL_INCOMPATIBLE -> "Update not compatible with this device"
        AutomaticUpdateError.INVALID_PACKAGE -> "Update package is invalid"
        AutomaticUpdateError.VERIFICATION_FAILED -> "Package verification failed"
        AutomaticUpdateError.UNKNOWN_ERROR -> "An unspecified error occurred"
    }

@Composable
fun AutomaticUpdateScreen(
    viewModel: AutomaticUpdatesScreenViewModel = koinViewModel(),
    onNoUpdateRequired: () -> Unit,
) {
    // Survives recomposition but not leaving the composition. Both !! reads below assume a
    // mandatory or optional update event has already set this; otherwise they throw.
    var pendingManifest by remember { mutableStateOf<UpdateManifest?>(null) }

    val context = LocalContext.current
    // Events are handled one at a time as they arrive, separate from the observable state that
    // drives rendering.
    ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            AutomaticUpdatesScreenEvent.OnNoUpdatesAvailable -> onNoUpdateRequired()
            is AutomaticUpdatesScreenEvent.OnMandatoryUpdateAvailable ->
                pendingManifest = event.manifest
            is AutomaticUpdatesScreenEvent.OnOptionalUpdateAvailable ->
                pendingManifest = event.manifest
            // Only a short toast is shown here; no action is sent and the screen keeps showing
            // whatever the current state holds.
            AutomaticUpdatesScreenEvent.OnDownloadFailed ->
                Toast.makeText(context, "Download failed. Retrying.", Toast.LENGTH_SHORT).show()
            is AutomaticUpdatesScreenEvent.OnUpdateFailed -> {
                // LENGTH_LONG gives the error text more time than the retry toast, because the
                // screen is left right after.
                Toast.makeText(context, event.error.toUiText(), Toast.LENGTH_LONG).show()
                // An install failure exits through the same callback as "no updates", so the
                // caller continues as if no update were needed.
                onNoUpdateRequired()
            }
            is AutomaticUpdatesScreenEvent.OnUpdateReadyForInstallation ->
                viewModel.onAction(
                    AutomaticUpdatesScreenAction.StartInstallation(context, pendingManifest!!)
                )
        }
    }

    // The constant key runs this once when the screen enters composition; recompositions do not
    // restart the check.
    LaunchedEffect(true) { viewModel.onAction(AutomaticUpdatesScreenAction.CheckForUpdates) }
    AutomaticUpdatesScreenRoot(
        state = viewModel.state,
        onAction = viewModel::onAction,
        onConfirmUpdate = {
            viewModel.onAction(AutomaticUpdatesScreenAction.ConfirmUpdate(pendingManifest!!))
        },
    )
}

@Composable
fun AutomaticUpdatesScreenRoot(
    state: AutomaticUpdatesScreenState,
    onAction: (AutomaticUpdatesScreenAction) -> Unit,
    onConfirmUpdate: () -> Unit,
) {

    // The dialog is drawn in addition to the progress column below, not instead of it, so both can
    // be visible at once.
    if (state.hasAvailableUpdate) {
        RCAlertDialog(
            title = if (state.isMandatory()) "Mandatory Update" else "Update Available",
            description = "Release v${state.updateVersion} will be installed.",
            // Mandatory updates cannot be dismissed
            onDismiss = {
                if (!state.isMandatory()) {
                    // For a mandatory update, dismissing (for example tapping outside) does
                    // nothing, so the dialog stays until Update is pressed.
                    onAction(AutomaticUpdatesScreenAction.CancelUpdate)
                }
            },
            primaryButton = { TextButton(onClick = { onConfirmUpdate() }) { Text("Update") } },
            secondaryButton = {
                if (!state.isMandatory()) {
                    // The Cancel button is omitted for mandatory updates, leaving Update as the
                    // only choice.
                    TextButton(onClick = { onAction(AutomaticUpdatesScreenAction.CancelUpdate) }) {
                        Text("Cancel")
                    }
                }
            },
        )
    }

    ScrollableColumnView(modifier = Modifier.fillMaxSize()) {
        TitleText("System Update")
        SubtitleText("Please wait while we check for any required system updates.")

        // weight(1f) gives this column the height left under the title and subtitle, so the status
        // view is centred in that space.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only four process states render anything; else -> Unit leaves the area empty for any
            // other state.
            when (val processState = state.processState) {
                AutomaticUpdatesProcessState.CheckingForUpdates -> CheckingForUpdates()
                is AutomaticUpdatesProcessState.DownloadingUpdate ->
                    DownloadingUpdate(
                        progress = state.downloadProgress,
                        version = state.updateVersion.toString(),
                    )
                AutomaticUpdatesProcessState.VerifyingUpdate -> VerifyingUpdate()
                is AutomaticUpdatesProcessState.InstallingUpdate ->
                    InstallingUpdate(version = state.updateVersion.toString())
                else -> Unit
            }
        }
    }
}

@Composable
fun CheckingForUpdates() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        BodyText("Checking for updates...")
    }
}

@Composable
fun VerifyingUpdate() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        BodyText("Verifying...")
    }
}

@Composable
fun DownloadingUpdate(progress: Float, version: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(space = Spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        BodyText("Downloading release v$version...")
        // Determinate bar: Material 3 expects a fraction from 0 to 1, so 0.5f fills half the
        // track.
        LinearProgressIndicator(progress = { progress })
    }
}

@Composable
fun InstallingUpdate(version: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(space = Spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        BodyText("Installing release v$version")
        // No progress value is passed, so the bar is indeterminate while installing.
        LinearProgressIndicator()
    }
}

/**
 * Shows the non-mandatory dialog for v10 over the verifying spinner, since RELEASE with
 * isQuietUpdate false is passed here.
 */
@Preview(showSystemUi = true)
@Composable
private fun AutomaticUpdatesScreenRootPreview() {
    RemoteClockingTheme {
        AutomaticUpdatesScreenRoot(
            state =
                AutomaticUpdatesScreenState(
                    hasAvailableUpdate = true,
                    updateVersion = 10,
                    updateReleaseType = UpdateReleaseType.RELEASE,
                    isQuietUpdate = false,
                    processState = AutomaticUpdatesProcessState.VerifyingUpdate,
                ),
            onAction = {},
            onConfirmUpdate = {},
        )
    }
}

/**
 * Same dialog over the download view, with the bar half filled from downloadProgress 0.5f.
 */
@Preview(showSystemUi = true)
@Composable
private fun AutomaticUpdatesScreenRootPreviewDownloading() {
    RemoteClockingTheme {
        AutomaticUpdatesScreenRoot(
            state =
                AutomaticUpdatesScreenState(
                    hasAvailableUpdate = true,
                    updateVersion = 10,
                    updateReleaseType = UpdateReleaseType.RELEASE,
                    isQuietUpdate = false,
                    downloadProgress = 0.5f,
                    processState = AutomaticUpdatesProcessState.DownloadingUpdate,
                ),
            onAction = {},
            onConfirmUpdate = {},
        )
    }
}
