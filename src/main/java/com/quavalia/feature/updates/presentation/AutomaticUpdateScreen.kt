/*
 * Runs the update flow shown at startup. On entry the root composable asks its view model to check
 * for updates once, then draws the view model's state. It turns one-off view model events into
 * toasts, an installation request or navigation onward. Every outcome event (no update, failed
 * download, failed update, cancellation) ends in onNoUpdateRequired, so the app moves on whatever
 * happens; only the ready-for-installation event feeds back into the view model. The stateless
 * AutomaticUpdateScreen draws a confirmation dialog plus one status view picked by the process
 * state, and the previews pass it hand-built states.
 */
package com.quavalia.feature.updates.presentation

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.BodyText
import com.quavalia.core.presentation.designsystem.components.SubtitleText
import com.quavalia.core.presentation.designsystem.components.TitleText
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.updates.domain.UpdateCheckSource
import com.quavalia.feature.updates.presentation.components.MeteredUpdateBlockedDialog
import com.quavalia.feature.updates.presentation.components.UpdateConfirmationDialog
import org.koin.compose.viewmodel.koinViewModel

/**
 * Wires a Koin-provided view model to the stateless screen; callers only supply what happens once
 * no update is going to be installed.
 */
@Composable
fun AutomaticUpdateScreenRoot(
    viewModel: AutomaticUpdateViewModel = koinViewModel(),
    onNoUpdateRequired: () -> Unit
) {
    val context = LocalContext.current

    ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            AutomaticUpdateEvent.OnNoUpdateAvailable -> onNoUpdateRequired()

            AutomaticUpdateEvent.OnDownloadFailed -> {
                Toast.makeText(
                    context,
                    context.getString(R.string.error_download_failed),
                    Toast.LENGTH_SHORT
                ).show()
                // Like a failed update, a failed download leads on to the app.
                onNoUpdateRequired()
            }

            is AutomaticUpdateEvent.OnUpdateFailed -> {
                // An update failure gets a long toast with text from the error's toUiText, then
                // leads on to the app like the other failures.
                Toast.makeText(
                    context,
                    event.error.toUiText(context),
                    Toast.LENGTH_LONG
                ).show()
                onNoUpdateRequired()
            }

            is AutomaticUpdateEvent.OnUpdateReadyForInstallation -> {
                // The composition's context is handed to the view model inside the action, so
                // installation starts with the context of this screen.
                viewModel.onAction(AutomaticUpdateAction.StartInstallation(context))
            }

            AutomaticUpdateEvent.OnUpdateCancelled -> {
                onNoUpdateRequired()
            }
        }
    }

    // The constant key makes the check start once when the root enters composition and not again
    // on recomposition; it runs again only if the root leaves and re-enters composition.
    LaunchedEffect(true) {
        viewModel.onAction(AutomaticUpdateAction.CheckForUpdates(UpdateCheckSource.Startup))
    }

    // Dismissing the metered-connection dialog is reported back as DismissMeteredBlock, and what
    // the dialog shows comes from meteredBlockedVersion in the state.
    MeteredUpdateBlockedDialog(
        version = viewModel.state.meteredBlockedVersion,
        onDismiss = { viewModel.onAction(AutomaticUpdateAction.DismissMeteredBlock) }
    )

    AutomaticUpdateScreen(
        state = viewModel.state,
        onAction = viewModel::onAction,
        onConfirmUpdate = { viewModel.onAction(AutomaticUpdateAction.ConfirmUpdate) }
    )
}

/**
 * Takes state in and sends actions out without holding a view model, which is what lets the
 * previews below render it directly.
 */
@Composable
fun AutomaticUpdateScreen(
    state: AutomaticUpdateState,
    onAction: (AutomaticUpdateAction) -> Unit,
    onConfirmUpdate: () -> Unit
) {
    // The prompt's visibility and mandatory flag come straight from state; cancelling sends
    // CancelUpdate, while confirming goes through the separate onConfirmUpdate callback.
    UpdateConfirmationDialog(
        visible = state.isConfirmationPromptOpen,
        mandatory = state.isMandatory,
        updateVersion = state.updateVersion,
        onCancel = { onAction(AutomaticUpdateAction.CancelUpdate) },
        onConfirm = onConfirmUpdate
    )

    Scaffold { innerPadding ->
        Column (
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TitleText(text = stringResource(R.string.title_system_update))
            SubtitleText(text = stringResource(R.string.subtitle_system_update))

            // weight(1f) gives this column all height left under the title and subtitle, so the
            // status view is centred in the remaining space.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when (state.processState) {
                    // Idle renders nothing, leaving only the title and subtitle on screen.
                    AutomaticUpdateProcessState.Idle -> { }

                    AutomaticUpdateProcessState.CheckingForUpdate -> CheckingForUpdates()

                    is AutomaticUpdateProcessState.DownloadingUpdate -> DownloadingUpdate(state.downloadProgress)

                    is AutomaticUpdateProcessState.InstallingUpdate -> InstallingUpdate()

                    AutomaticUpdateProcessState.VerifyingUpdate -> VerifyingUpdate()
                }
            }
        }
    }
}

@Composable
fun CheckingForUpdates() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No progress value is passed, so the spinner runs indeterminately while the check is in
        // flight.
        CircularProgressIndicator()
        BodyText(stringResource(R.string.label_checking_for_updates))
    }
}

@Composable
fun VerifyingUpdate() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        BodyText(stringResource(R.string.label_verifying_update))
    }
}

@Composable
fun DownloadingUpdate(progress: Float) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        BodyText(stringResource(R.string.label_downloading_update))
        // The bar is determinate, filling by the fraction given; with downloadProgress 0.75 it
        // shows three quarters full.
        LinearProgressIndicator(
            progress = { progress }
        )
    }
}

@Composable
fun InstallingUpdate() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        BodyText(stringResource(R.string.label_installing_update))
        // Without a progress lambda this bar is indeterminate, since installation reports no
        // fraction here.
        LinearProgressIndicator()
    }
}

@Preview
@Composable
private fun AutomaticUpdatesScreenRootPreview() {
    // Renders the screen with a default-constructed state to show its initial look.
    RemoteClockingTheme {
        AutomaticUpdateScreen(
            state = AutomaticUpdateState(),
            onAction = {},
            onConfirmUpdate = {}
        )
    }
}

@Preview
@Composable
private fun AutomaticUpdatesScreenRootPreviewDownloading() {
    RemoteClockingTheme {
        // Shows the downloading view with the prompt closed and the bar at 0.75, matching the
        // numbers in the state below.
        AutomaticUpdateScreen(
            state = AutomaticUpdateState(
                processState = AutomaticUpdateProcessState.DownloadingUpdate,
                isConfirmationPromptOpen = false,
                downloadProgress = 0.75f
            ),
            onAction = {},
            onConfirmUpdate = {}
        )
    }
}
