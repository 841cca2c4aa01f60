/*
 * Shows a modal that asks the user to remove the weight, with the prompt text above a spinner. It
 * takes no parameters or callbacks, so the caller decides how long it stays up only by whether it
 * composes it. The preview renders it inside the app theme.
 */
package com.quavalia.feature.home.presentation.homescreen.weighing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog

import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.feature.home.presentation.R

@Composable
fun RemoveWeightModalDialog() {
    // The empty dismiss lambda ignores back presses and outside taps, so the dialog stays up until
    // the caller stops composing it.
    Dialog(onDismissRequest = {}) {
        Card(
            modifier = Modifier
                .padding(Spacing.medium)
        ) {
            Column(
                modifier = Modifier
                    .padding(Spacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.small)
            ) {
                Text(
                    text = stringResource(id = R.string.weighing_remove_weight),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // No progress value is passed, so it spins indefinitely until the dialog leaves
                // composition.
                CircularProgressIndicator()
            }
        }
    }
}

@Preview
@Composable
private fun RemoveWeightModalDialogPreview() {
    RemoteClockingTheme {
        RemoveWeightModalDialog()
    }
}
