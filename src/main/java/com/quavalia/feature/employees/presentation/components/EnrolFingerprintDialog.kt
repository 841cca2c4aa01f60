/*
 * Renders a modal fingerprint-enrolment dialog whose body is chosen from the enrolment process
 * state. The public composable shows nothing while the state is NotInFlow or no posture is given.
 * Otherwise it opens a Dialog with a fixed-width card and picks one of three private status
 * layouts. Each layout stacks a 128dp circular badge, a heading and the posture's mapped text, and
 * only the success layout has a button, which forwards to onConfirmEnrol. The previews render each
 * status in light and dark themes.
 */
package com.quavalia.feature.employees.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.quavalia.core.domain.employee_auth.FingerprintPosture
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.designsystem.Fingerprint
import com.quavalia.core.presentation.ui.mappers.mapFingerprintPostureToUiText
import com.quavalia.feature.employees.presentation.EnrolFingerprintProcessState

/**
 * Stateless: the dialog is open exactly while both guards pass. onDismiss goes to the Dialog,
 * which calls it on a back press or an outside tap, and the caller must then change the state or
 * clear the posture to close it.
 */
@Composable
fun EnrolFingerprintDialog(
    state: EnrolFingerprintProcessState,
    posture: FingerprintPosture? = null,
    onConfirmEnrol: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (state !is EnrolFingerprintProcessState.NotInFlow) {
        // A null posture hides the dialog even mid-flow, because every status layout needs a
        // posture to print.
        posture?.let {
            Dialog(
                onDismissRequest = onDismiss,
            ) {

                // Clip comes before background so the surface colour gets rounded corners, and
                // width is set before padding, so content is 320dp minus twice Spacing.medium
                // wide.
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(size = Spacing.small))
                        .background(MaterialTheme.colorScheme.surface)
                        .width(320.dp)
                        .padding(horizontal = Spacing.medium)
                        .padding(vertical = Spacing.large),
                    verticalArrangement = Arrangement.spacedBy(Spacing.large),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // There is no else branch, so any state other than these three that passes the
                    // NotInFlow guard opens the card with nothing inside it. AwaitingCapture is
                    // matched with is, the other two with equality.
                    when {
                        state is EnrolFingerprintProcessState.AwaitingCapture -> AwaitingCaptureStatus(
                            posture
                        )

                        state == EnrolFingerprintProcessState.CaptureSuccess -> CaptureSuccessStatus(
                            posture = posture,
                            onConfirmEnrol = onConfirmEnrol
                        )

                        state == EnrolFingerprintProcessState.CaptureFailure -> EnrolFailureStatus(
                            posture
                        )
                    }

                }

            }
        }
    }

}

@Composable
private fun AwaitingCaptureStatus(posture: FingerprintPosture) {
    // The Box takes its size from the 128dp indicator, so the circular tertiaryContainer backdrop
    // is 128dp across.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.tertiaryContainer)
    ) {
        // With no progress value the indicator spins indeterminately, and the padding after size
        // insets the ring by Spacing.large inside the disc.
        CircularProgressIndicator(
            Modifier
                .size(size = 128.dp)
                .padding(Spacing.large),
            color = MaterialTheme.colorScheme.tertiary,
            strokeWidth = 10.dp,
            strokeCap = StrokeCap.Square,

            )
    }
    Text(
        "Scan Fingerprint",
        style = MaterialTheme.typography.titleLarge,
    )
    // The instruction comes from the posture mapper, so its wording follows the posture, not the
    // state.
    Text(
        text = posture.mapFingerprintPostureToUiText().asString(),
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Success layout, the only one with an action: the Save Fingerprint button calls onConfirmEnrol
 * and does not close the dialog itself.
 */
@Composable
private fun CaptureSuccessStatus(posture: FingerprintPosture, onConfirmEnrol: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer)
    ) {
        Icon(
            modifier = Modifier.size(size = 128.dp),
            imageVector = Fingerprint,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
    // The modifier order makes a rounded primary banner with its padding inside the colour,
    // stretched to the card's inner width.
    Text(
        text = "Capture Successful",
        modifier = Modifier
            .clip(RoundedCornerShape(size = Spacing.small))
            .background(MaterialTheme.colorScheme.primary)
            .padding(Spacing.medium)
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.onPrimary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )

    Text(
        text = posture.mapFingerprintPostureToUiText().asString(),
        style = MaterialTheme.typography.labelLarge
    )

    RCActionButton(
        text = "Save Fingerprint",
        onClick = { onConfirmEnrol() }
    )
}

/**
 * Mirrors the success layout in error colours with a Cross icon and a Capture Error banner. It has
 * no retry button, so leaving goes through onDismiss.
 */
@Composable
private fun EnrolFailureStatus(posture: FingerprintPosture) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.errorContainer)
    ) {
        Icon(
            modifier = Modifier.size(size = 128.dp),
            imageVector = Cross,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }
    Text(
        "Enrolment Failed",
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        text = posture.mapFingerprintPostureToUiText().asString(),
        style = MaterialTheme.typography.labelLarge
    )
    Text(
        text = "Capture Error",
        modifier = Modifier
            .clip(RoundedCornerShape(size = Spacing.small))
            .background(MaterialTheme.colorScheme.error)
            .padding(Spacing.medium)
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.onError,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )
}


/**
 * Each preview must pass a non-null posture or the dialog renders nothing. The transparent
 * Scaffold keeps its own background from covering the preview.
 */
@PreviewLightDark
@Composable
private fun SuccessfulCapturePreview() {
    RemoteClockingTheme {
        Scaffold(
            containerColor = Color.Transparent
        ) {
            // Created is built with Unit as its argument, only so the mapper has a posture to
            // describe.
            EnrolFingerprintDialog(
                state = EnrolFingerprintProcessState.CaptureSuccess,
                posture = FingerprintPosture.Created(Unit),
                onConfirmEnrol = {},
                onDismiss = {}
            )
        }
    }
}

/**
 * Pairs AwaitingCapture with AwaitingEnrolCapture to show the spinner layout.
 */
@PreviewLightDark
@Composable
private fun AwaitingCapturePreview() {
    RemoteClockingTheme {
        Scaffold(
            containerColor = Color.Transparent
        ) {
            EnrolFingerprintDialog(
                state = EnrolFingerprintProcessState.AwaitingCapture,
                posture = FingerprintPosture.AwaitingEnrolCapture,
                onConfirmEnrol = {},
                onDismiss = {}
            )
        }
    }
}

/**
 * Pairs CaptureFailure with the Failure posture to show the error layout.
 */
@PreviewLightDark
@Composable
private fun CaptureFailurePreview() {
    RemoteClockingTheme {
        Scaffold(
            containerColor = Color.Transparent
        ) {
            EnrolFingerprintDialog(
                state = EnrolFingerprintProcessState.CaptureFailure,
                posture = FingerprintPosture.Failure,
                onConfirmEnrol = {},
                onDismiss = {}
            )
        }
    }
}
