package com.quavalia.biometrics.presentation.common

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.ui.UiText
import com.quavalia.feature.biometrics.presentation.R

// Draws the failure status of a face enrolment: it plays the error sound, picks the
// message for the failure reason, and shows the icon, message and dismiss button.
@Composable
private fun EnrolmentFailureStatus(
    registrationFailureReason: FaceRegistrationCaptureFailureReason, onDismiss: () -> Unit
) {
    val context: Context = LocalContext.current
    val sounds = LocalSounds.current(context)
    // The constant key makes the error sound play once when this status enters composition, not on
    // every recomposition. It plays again only if the status leaves and re-enters composition.
    LaunchedEffect(true) {
        sounds.playClockErrorSound()
    }

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(color = MaterialTheme.colorScheme.errorContainer),
        ) {
            // The icon is decorative. The title and reason text carry the meaning for
            // accessibility services.
            Icon(
                imageVector = Cross,
                modifier = Modifier.size(128.dp),
                tint = MaterialTheme.colorScheme.error,
                contentDescription = null
            )
        }
        // This spacer adds to the column's spacedBy gaps, so the icon and the title sit
        // Spacing.large × 3 apart.
        Spacer(modifier = Modifier.size(Spacing.large))
        // Clip and background come before padding, so the rounded error fill also covers the
        // padding around the text.
        Text(
            text = stringResource(R.string.label_register_failed),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(color = MaterialTheme.colorScheme.error)
                .padding(Spacing.medium)
                .fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onError
        )
        // A `when` used as a value must cover every case, so each new failure reason needs its own
        // branch here. The already-registered case is matched with `is` because it carries the
        // employee number that fills the message. The other reasons are matched as single values.
        val reason = when (registrationFailureReason) {
            is FaceRegistrationCaptureFailureReason.AlreadyRegisteredToAnotherEmployee ->
                UiText.StringResource(
                    R.string.event_registration_failed_registered_to_another_employee,
                    registrationFailureReason.employeeNumber
                )

            FaceRegistrationCaptureFailureReason.GeneralFailure ->
                UiText.StringResource(R.string.event_registration_failed_general_error)

            FaceRegistrationCaptureFailureReason.NotEnoughFrames ->
                UiText.StringResource(R.string.event_registration_failed_not_enough_frames)

            FaceRegistrationCaptureFailureReason.ScreenDetected ->
                UiText.StringResource(R.string.event_registration_failed_screen_detected)

            FaceRegistrationCaptureFailureReason.FlatImage ->
                UiText.StringResource(R.string.event_registration_failed_flat_image)

            FaceRegistrationCaptureFailureReason.EyesOrMouthMissing ->
                UiText.StringResource(R.string.event_registration_failed_eyes_or_mouth)

            FaceRegistrationCaptureFailureReason.NoForwardPortrait ->
                UiText.StringResource(R.string.event_registration_failed_no_forward_portrait)

            FaceRegistrationCaptureFailureReason.TooDark ->
                UiText.StringResource(R.string.event_registration_failed_too_dark)

            FaceRegistrationCaptureFailureReason.TooBright ->
                UiText.StringResource(R.string.event_registration_failed_too_bright)

            FaceRegistrationCaptureFailureReason.FaceTooSmall ->
                UiText.StringResource(R.string.event_registration_failed_face_too_small)

            FaceRegistrationCaptureFailureReason.Blurred ->
                UiText.StringResource(R.string.event_registration_failed_blurred)
        }
        Text(text = reason.asString(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
    }
    // The button is outside the Column, so the caller's layout places it and the column's spacing
    // does not apply to it.
    RCActionButton(
        text = stringResource(R.string.action_ok),
        onClick = onDismiss,
        backgroundColour = MaterialTheme.colorScheme.errorContainer,
        foregroundColor = MaterialTheme.colorScheme.onErrorContainer
    )
}
