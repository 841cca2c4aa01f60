/*
 * Shows an app self-update card and connects it to a view model. AutomaticUpdateCardRoot handles
 * one-time events from the view model: it turns a ready update into a StartInstallation action and
 * turns failures or "no update" results into toasts. It then passes the view model's state and
 * onAction to AutomaticUpdateCard. That card has no state of its own: it shows confirmation and
 * metered-network dialogs from flags in the state, and it picks one row layout for each
 * processState. Every row layout goes through CardState, which places a title-and-detail column
 * beside an action slot.
 */
package com.quavalia.feature.updates.presentation

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Phone
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueDark
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.updates.domain.UpdateCheckSource
import com.quavalia.feature.updates.presentation.components.MeteredUpdateAdvisoryDialog
import com.quavalia.feature.updates.presentation.components.UpdateConfirmationDialog
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun AutomaticUpdateCardRoot(viewModel: AutomaticUpdateViewModel = koinViewModel()) {

    // Handle view model events
    val context = LocalContext.current
    // Events cause side effects that the state does not describe, such as toasts and starting
    // installation. The context taken from the composition is passed to the view model as
    // activityContext only for the install step.
    ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            // A finished download does not install on its own. The UI must answer this event with
            // StartInstallation, so installation starts only while this composable is collecting
            // events.
            AutomaticUpdateEvent.OnUpdateReadyForInstallation ->
                viewModel.onAction(AutomaticUpdateAction.StartInstallation(activityContext = context))

            is AutomaticUpdateEvent.OnUpdateFailed -> {
                // A failed update gets a long toast with the error's own text. This differs from
                // OnDownloadFailed, which shows a fixed short message and sends no action.
                Toast.makeText(
                    context,
                    event.error.toUiText(context),
                    Toast.LENGTH_LONG
                ).show()
                // Sending CancelUpdate after the toast tells the view model to leave the failed
                // update. How the state is reset afterwards is up to the view model.
                viewModel.onAction(AutomaticUpdateAction.CancelUpdate)
            }

            is AutomaticUpdateEvent.OnNoUpdateAvailable -> {
                // No action is sent here, so the card stays in whatever state the view model set
                // when it reported that no update exists.
                Toast.makeText(
                    context,
                    context.getString(R.string.no_update_available),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Only informs the user; nothing is sent back, so the view model's state stays as the
            // view model left it.
            AutomaticUpdateEvent.OnDownloadFailed -> {
                Toast.makeText(
                    context,
                    context.getString(R.string.error_download_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // The view model has already returned the card to Idle.
            AutomaticUpdateEvent.OnUpdateCancelled -> Unit
        }
    }

    // Render update card
    AutomaticUpdateCard(state = viewModel.state, onAction = viewModel::onAction)
}

/**
 * The card draws only from state and reports choices through onAction. Both dialogs send
 * CancelUpdate when dismissed, and their visibility comes entirely from state flags.
 */
@Composable
fun AutomaticUpdateCard(
    state: AutomaticUpdateState,
    onAction: (AutomaticUpdateAction) -> Unit,
) {
    // Confirmation prompt
    UpdateConfirmationDialog(
        visible = state.isConfirmationPromptOpen,
        mandatory = state.isMandatory,
        updateVersion = state.updateVersion,
        onCancel = { onAction(AutomaticUpdateAction.CancelUpdate) },
        onConfirm = { onAction(AutomaticUpdateAction.ConfirmUpdate) }
    )

    // Show metered update advisory warning
    MeteredUpdateAdvisoryDialog(
        visible = state.isMeteredAdvisoryOpen,
        onCancel = { onAction(AutomaticUpdateAction.CancelUpdate) },
        onDownloadAnyway = { onAction(AutomaticUpdateAction.ConfirmMeteredDownload) }
    )

    // Automatic update card
    Card(
        colors = CardDefaults.elevatedCardColors(),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The row holds the device icon and the state-specific layout. The layout's weighted
        // column takes whatever width the icon and action slot leave.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(all = Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Device icon
            Icon(
                Phone,
                contentDescription = null,
                tint = RemoteClockingBlueDark,
            )

            // State specific content
            when (state.processState) {
                // Only the Idle layout receives onAction, so it is the only layout in this switch
                // that can send an action.
                AutomaticUpdateProcessState.Idle -> CardStateIdle(
                    state = state,
                    onAction = onAction
                )

                // Shows the same version text as Idle but replaces the check button with a
                // spinner, so a second check cannot be started from here.
                AutomaticUpdateProcessState.CheckingForUpdate -> CardStateCheckingForUpdates(
                    state = state)

                // Progress comes from state.downloadProgress. LinearProgressIndicator treats it as
                // a fraction, so 0.5f fills half the bar.
                AutomaticUpdateProcessState.DownloadingUpdate -> CardStateDownloadingUpdate(state = state)

                // Installing and verifying take no state and show an indeterminate bar, because no
                // progress value is available for them.
                AutomaticUpdateProcessState.InstallingUpdate -> CardStateInstallingUpdate()
                AutomaticUpdateProcessState.VerifyingUpdate -> CardStateVerifyingUpdate()
            }
        }
    }
}

/**
 * The RowScope receiver is needed because Modifier.weight exists only inside a Row. A weight of 1f
 * makes the column fill the leftover width, which pushes the action to the end of the row.
 */
@Composable
fun RowScope.CardState(
    title: String,
    detail: @Composable () -> Unit,
    action: @Composable () -> Unit
) {
    // Detail
    Column(
        modifier = Modifier.weight(weight = 1f),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title uses the label style; the detail slot below it decides its own look.
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge
        )

        // Called inside the column, so the detail stacks under the title with small spacing
        // between them.
        detail()
    }

    // Action
    action()
}

@Composable
fun RowScope.CardStateIdle(
    state: AutomaticUpdateState,
    onAction: (AutomaticUpdateAction) -> Unit
) {
    // The version is shown as name and code joined by a dash; for example, name 1.4.2 and code 42
    // gives "1.4.2-42". The button sends CheckForUpdates tagged with UpdateCheckSource.Manual.
    CardState(
        title = stringResource(R.string.label_application_version),
        detail = {
            Text(
                text = "${state.currentVersionString}-${state.currentVersionCode}",
                style = MaterialTheme.typography.bodySmall
            )
        },
        action = {
            IconButton(
                onClick = {
                    onAction(AutomaticUpdateAction.CheckForUpdates(source = UpdateCheckSource.Manual))
                },
                content = {
                    Icon(
                        imageVector = Icons.Rounded.Update,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            )
        }
    )
}

@Composable
fun RowScope.CardStateCheckingForUpdates(state: AutomaticUpdateState) {
    CardState(
        title = stringResource(R.string.label_checking_for_updates),
        detail = {
            Text(
                text = "${state.currentVersionString}-${state.currentVersionCode}",
                style = MaterialTheme.typography.bodySmall
            )
        },
        action = {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        }
    )
}

@Composable
fun RowScope.CardStateDownloadingUpdate(state: AutomaticUpdateState) {
    // The lambda overload lets the indicator read downloadProgress when it draws, rather than
    // taking a value fixed at composition.
    CardState(
        title = stringResource(R.string.label_downloading_update),
        detail = {
            LinearProgressIndicator(progress = { state.downloadProgress })
        },
        action = {
            IconButton(
                onClick = { TODO() },
                content = {
                    Icon(
                        imageVector = Icons.Rounded.Cancel,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            )
        }
    )
}

@Composable
fun RowScope.CardStateInstallingUpdate() {
    // The action slot is empty, so nothing sits at the end of the row beside the title and bar.
    CardState(
        title = stringResource(R.string.label_installing_update),
        detail = {
            LinearProgressIndicator()
        },
        action = {
            // Nothing
        }
    )
}

@Composable
fun RowScope.CardStateVerifyingUpdate() {
    // This has the same layout as installing; only the title string differs.
    CardState(
        title = stringResource(R.string.label_verifying_update),
        detail = {
            LinearProgressIndicator()
        },
        action = {
            // Nothing
        }
    )
}

/**
 * The preview renders the downloading layout with a no-op onAction, leaving every other field of
 * AutomaticUpdateState at its default.
 */
@Preview
@Composable
private fun UpdateApplicationCardPreview() {
    RemoteClockingTheme {
        Surface {
            // Large padding keeps the card away from the preview's edges.
            Column(modifier = Modifier.padding(all = Spacing.large)) {
                AutomaticUpdateCard(
                    state = AutomaticUpdateState(
                        processState = AutomaticUpdateProcessState.DownloadingUpdate
                    ),
                    onAction = { }
                )
            }
        }
    }
}
