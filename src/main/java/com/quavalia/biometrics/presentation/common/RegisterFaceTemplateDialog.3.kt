package com.quavalia.biometrics.presentation.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.quavalia.core.domain.authenticator.FaceRegistrationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.FaceRegistrationTargetProfile
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingAmberMain
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueMain
import com.quavalia.core.presentation.designsystem.RemoteClockingGreyLight
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.feature.biometrics.presentation.R

/**
 * Shows the current head-pose instruction and plays the capture sound each time the target profile
 * changes.
 */
@Composable
private fun PrimaryInstructionIndicator(
    targetProfile: FaceRegistrationTargetProfile,
    primaryInstructionColor: Color,
) {
    val context = LocalContext.current
    val sounds = LocalSounds.current(context)
    // Starts at ProfileForward to match the initial text, so a first composition at ProfileForward
    // plays no sound. Any other starting profile updates the text and plays the sound once.
    var previousProfile: FaceRegistrationTargetProfile by remember {
        mutableStateOf(FaceRegistrationTargetProfile.ProfileForward)
    }
    var currentText by remember {
        mutableStateOf(context.getString(R.string.label_face_the_device))
    }

    // Keyed on targetProfile, so the body reruns only when the profile changes, not on every
    // recomposition.
    LaunchedEffect(targetProfile) {
        // Only act if the profile changed
        if (targetProfile != previousProfile) {
            previousProfile = targetProfile

            // This when has no else branch, so any new profile value needs its own branch here.
            currentText = when (targetProfile) {
                FaceRegistrationTargetProfile.ProfileForward ->
                    context.getString(R.string.label_face_the_device)

                FaceRegistrationTargetProfile.ProfileLeft ->
                    context.getString(R.string.label_turn_left)

                FaceRegistrationTargetProfile.ProfileRight ->
                    context.getString(R.string.label_turn_right)

                FaceRegistrationTargetProfile.ProfileUp ->
                    context.getString(R.string.label_look_up)

                FaceRegistrationTargetProfile.ProfileDown ->
                    context.getString(R.string.label_look_down)

                // Both return-to-centre steps share one instruction.
                FaceRegistrationTargetProfile.ProfileCenterAfterLeft,
                FaceRegistrationTargetProfile.ProfileCenterAfterRight ->
                    context.getString(R.string.label_back_to_center)
            }

            sounds.playTemplateCaptureSound()
        }
    }

    // The clip comes before the background so the fill is rounded. The two paddings add up: medium
    // plus small on each horizontal side, and small vertically.
    Text(
        text = currentText,
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(primaryInstructionColor)
            .padding(Spacing.small)
            .padding(horizontal = Spacing.medium),
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.headlineMedium,
    )
}

@Composable
private fun InstructionHint(
    frameAssessmentResult: FaceRegistrationFrameAssessmentResult,
    modifier: Modifier = Modifier
) {
    // Colour and text are picked from the same result in two separate whens, so their branches
    // must stay in step.
    val color = when (frameAssessmentResult) {
        FaceRegistrationFrameAssessmentResult.Waiting -> RemoteClockingBlueMain
        FaceRegistrationFrameAssessmentResult.OnePerson -> RemoteClockingAmberMain
        FaceRegistrationFrameAssessmentResult.Tracking -> RemoteClockingGreyLight
    }
    val text = when (frameAssessmentResult) {
        FaceRegistrationFrameAssessmentResult.Waiting ->
            stringResource(R.string.label_position_face_in_frame)

        FaceRegistrationFrameAssessmentResult.OnePerson ->
            stringResource(R.string.only_one_person_in_frame)

        FaceRegistrationFrameAssessmentResult.Tracking ->
            stringResource(R.string.label_tracking_face)
    }

    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(color)
            .padding(Spacing.small)
            .padding(horizontal = Spacing.medium),
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.labelLarge,
    )
}
