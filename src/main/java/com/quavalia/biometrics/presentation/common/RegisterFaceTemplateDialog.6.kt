package com.quavalia.biometrics.presentation.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueLighter
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueMain
import com.quavalia.feature.biometrics.presentation.R

/**
 * Shows no buttons and takes no callbacks, so the user cannot confirm or dismiss while enrolment
 * is processing.
 */
@Composable
private fun EnrolmentProcessingStatus() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Circular background behind the spinning progress indicator
        Box(
            modifier =
                Modifier
                    .size(128.dp)
                    .clip(CircleShape)
                    .background(RemoteClockingBlueLighter),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 8dp padding insets the ring from the edge of the lighter circle so the
            // background shows around it.
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .padding(8.dp)
                        .size(120.dp),
                color = RemoteClockingBlueMain,
                strokeWidth = 10.dp,
            )
        }

        // Centered so a label that wraps in a longer translation stays aligned under the circle.
        Text(
            text = stringResource(R.string.label_processing),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

@DevicePreviews
@Composable
private fun CapturingStatusPreview() {
    // Previews are wrapped in the app theme so MaterialTheme typography matches the running app.
    RemoteClockingTheme {
        EnrolmentCapturingStatus()
    }
}

@DevicePreviews
@Composable
private fun ProcessingStatusPreview() {
    RemoteClockingTheme {
        EnrolmentProcessingStatus()
    }
}

@DevicePreviews
@Composable
private fun SuccessStatusPreview() {
    RemoteClockingTheme {
        // Empty lambda, so tapping confirm does nothing in the preview.
        EnrolmentSuccessStatus(onConfirmEnrol = {})
    }
}

@DevicePreviews
@Composable
private fun FailureStatusPreview() {
    RemoteClockingTheme {
        // Any reason works here; first() throws if the enum has no entries.
        EnrolmentFailureStatus(
            registrationFailureReason = FaceRegistrationCaptureFailureReason.entries.first(),
            onDismiss = {},
        )
    }
}
