package com.quavalia.feature.activation.presentation.deactivate

import androidx.compose.runtime.Composable
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionAction
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionConfirmDialog
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionEvent
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * The Root entry for the Deactivate Device card. Owns the de-provision flow
 * (confirm dialog + VM side effects): presents [DeactivateDeviceCard] as the
 * tap target and, on a confirmed de-provision, calls [onDeprovisioned].
 */
@Composable
fun DeactivateDeviceCardRoot(
    onDeprovisioned: () -> Unit,
    viewModel: DeProvisionViewModel = koinViewModel(),
) {
    ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            // The caller hears only of Deprovisioned events, not of the Confirm tap itself.
            DeProvisionEvent.Deprovisioned -> onDeprovisioned()
        }
    }

    // Composed only while the state flag is set. Confirm and dismiss are sent as actions, so
    // closing the dialog rests with the view model.
    if (viewModel.state.isConfirmDialogOpen) {
        DeProvisionConfirmDialog(
            unsyncedCount = viewModel.state.unsyncedCount,
            onConfirm = { viewModel.onAction(DeProvisionAction.Confirm) },
            onDismiss = { viewModel.onAction(DeProvisionAction.Dismiss) },
        )
    }

    // A tap only sends Request; the view model decides whether the dialog opens.
    DeactivateDeviceCard(
        onClick = { viewModel.onAction(DeProvisionAction.Request) },
    )
}
