/*
 * Shows the lockout screen and wires its factory-reset path to DeProvisionViewModel.
 * LockoutScreenRoot reads the view model's state on each recomposition and turns it into two
 * things: whether the confirm dialog is shown, and the isWorking flag passed to the stateless
 * LockoutScreen. The factory-reset button sends Request, the dialog's buttons send Confirm or
 * Dismiss, and a Deprovisioned event comes back as the onDeprovisioned callback. Re-enroll skips
 * the view model and goes straight to the caller's callback.
 */
package com.quavalia.feature.activation.presentation.lockout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.quavalia.core.domain.events.LockoutReason
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.activation.presentation.R
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionAction
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionConfirmDialog
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionEvent
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Shown when this device is locked out. Offers re-enrollment, or a factory
 * reset that goes through [DeProvisionViewModel] and its confirm dialog.
 */
@Composable
fun LockoutScreenRoot(
    reason: LockoutReason,
    onReEnroll: () -> Unit,
    onDeprovisioned: () -> Unit,
    viewModel: DeProvisionViewModel = koinViewModel(),
) {
    // Deprovisioned is a one-shot event collected here, not a state field, so the caller's
    // onDeprovisioned runs once per emission rather than on every recomposition.
    ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            DeProvisionEvent.Deprovisioned -> onDeprovisioned()
        }
    }

    // The dialog is composed only while the state flag is true. Its Confirm and Dismiss clicks go
    // back to the view model, which owns closing it.
    if (viewModel.state.isConfirmDialogOpen) {
        DeProvisionConfirmDialog(
            unsyncedCount = viewModel.state.unsyncedCount,
            onConfirm = { viewModel.onAction(DeProvisionAction.Confirm) },
            onDismiss = { viewModel.onAction(DeProvisionAction.Dismiss) },
        )
    }

    // Passing isWorking down lets the plain screen disable both buttons while deprovisioning runs.
    LockoutScreen(
        reason = reason,
        isWorking = viewModel.state.isWorking,
        onReEnroll = onReEnroll,
        onFactoryReset = { viewModel.onAction(DeProvisionAction.Request) },
    )
}

/**
 * Holds no state of its own: the text comes from reason and the buttons' behaviour from the two
 * callbacks and isWorking.
 */
@Composable
fun LockoutScreen(
    reason: LockoutReason,
    isWorking: Boolean,
    onReEnroll: () -> Unit,
    onFactoryReset: () -> Unit,
) {
    // This when is an expression, so it must cover every LockoutReason; for example,
    // ReEnrollRequired picks the re-enroll-required title and body strings.
    val (title, body) = when (reason) {
        LockoutReason.Deactivated -> stringResource(R.string.lockout_deactivated_title) to
            stringResource(R.string.lockout_deactivated_body)
        LockoutReason.ReEnrollRequired -> stringResource(R.string.lockout_reenroll_required_title) to
            stringResource(R.string.lockout_reenroll_required_body)
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        // Using spacedBy with CenterVertically keeps medium gaps between the children and centres
        // the whole group vertically.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Text(text = body, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)

            // Both buttons share the same enabled rule, so neither can be pressed while isWorking
            // is true.
            Button(
                onClick = onReEnroll,
                enabled = !isWorking,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = stringResource(R.string.lockout_button_reenroll))
            }

            OutlinedButton(
                onClick = onFactoryReset,
                enabled = !isWorking,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = stringResource(R.string.lockout_button_factory_reset))
            }
        }
    }
}
