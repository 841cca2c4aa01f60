/*
 * Turns one face verification frame assessment into a localized status message and draws it as
 * white headline text on a rounded pill filled with the caller's indicator color. Lean prompts and
 * warning reasons each resolve to their own string, so this label alone decides the wording while
 * the color stays with the caller.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.ShownFaceWarning
import com.quavalia.core.domain.face.LeanPrompt
import com.quavalia.core.presentation.designsystem.R
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * Only the text is chosen here; indicatorColor comes from the caller, so the same result can be
 * shown in different colors.
 */
@Composable
fun FaceVerificationStatusLabel(
    faceVerificationFrameAssessmentResult: FaceVerificationFrameAssessmentResult,
    indicatorColor: Color,
) {
    // Modifier order matters here: the bottom padding sits outside the clip, so the gap below the
    // pill stays uncolored; clip comes before background so the fill has rounded corners; the two
    // trailing paddings add up, giving Spacing.small top and bottom and Spacing.small plus
    // Spacing.large on each side.
    Text(
        text = when (faceVerificationFrameAssessmentResult) {
            FaceVerificationFrameAssessmentResult.Idle -> stringResource(R.string.face_verification_status_detecting_face)
            FaceVerificationFrameAssessmentResult.Collecting -> stringResource(R.string.face_verification_status_known_face_detected)
            FaceVerificationFrameAssessmentResult.OnePersonHint -> stringResource(R.string.face_verification_status_one_person)
            is FaceVerificationFrameAssessmentResult.ShowPrompt -> when (faceVerificationFrameAssessmentResult.prompt) {
                LeanPrompt.LeanLeft -> stringResource(R.string.face_verification_status_lean_left)
                LeanPrompt.LeanRight -> stringResource(R.string.face_verification_status_lean_right)
                LeanPrompt.LeanCloser -> stringResource(R.string.face_verification_status_lean_closer)
            }
            FaceVerificationFrameAssessmentResult.HoldSameEmployee -> stringResource(R.string.face_verification_status_same_face_detected)
            is FaceVerificationFrameAssessmentResult.Warning -> when (faceVerificationFrameAssessmentResult.reason) {
                ShownFaceWarning.NotVisibleEnough -> stringResource(R.string.face_verification_status_not_visible)
                ShownFaceWarning.LivenessFailed -> stringResource(R.string.face_verification_status_liveness_failed)
                ShownFaceWarning.FaceTooCovered -> stringResource(R.string.face_verification_status_face_too_covered)
                ShownFaceWarning.NotRecognized -> stringResource(R.string.face_verification_status_not_recognized)
                ShownFaceWarning.Deepfake -> stringResource(R.string.face_verification_status_deepfake)
                ShownFaceWarning.SpoofLockedStepAway -> stringResource(R.string.face_verification_status_spoof_step_away)
                ShownFaceWarning.MoveOutOfSunlight -> stringResource(R.string.face_verification_status_move_out_of_sun)
            }
        },
        style = MaterialTheme.typography.headlineMedium,
        color = RemoteClockingWhite,
        modifier = Modifier
            .padding(bottom = Spacing.medium)
            .clip(shape = RoundedCornerShape(Spacing.large))
            .background(indicatorColor)
            .padding(Spacing.small)
            .padding(horizontal = Spacing.large)
    )
}

@Preview
@Composable
private fun FaceVerificationStatusPreview() {
    RemoteClockingTheme {
    }
}
