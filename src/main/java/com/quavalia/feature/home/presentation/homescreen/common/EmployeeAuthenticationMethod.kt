/*
 * Lays out the employee sign-in choices for clocking as one centred row: an optional "Scan your
 * card" card-reader hint, then the face verification controls. The face verification state, clock
 * data, lock, camera and flash values and callbacks are not used here; they are passed unchanged
 * to FaceVerificationMethod. Whether the face trigger appears is left to that composable through
 * showFaceTrigger.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.graphics.Bitmap
import android.view.Window
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Contactless

/**
 * FaceVerificationMethod is composed on every call, even when showFaceTrigger is false. Only the
 * card hint is skipped when its flag is off. The faceExposure, faceFreezeCamera, flashEnabled and
 * onToggleFlash parameters have defaults, so callers can leave them out.
 */
@Composable
fun EmployeeAuthenticationMethod(
    showFaceTrigger: Boolean,
    showNfcPrompt: Boolean,
    faceVerificationFrameAssessmentResult: FaceVerificationFrameAssessmentResult,
    faceExposure: FaceExposureTarget? = null,
    faceFreezeCamera: Boolean = false,
    isFaceVerificationDialogOpen: Boolean,
    onTriggerFaceVerificationManually: () -> Unit,
    onCancelFaceVerification: () -> Unit,
    onProcessFaceVerificationFrame: (Bitmap) -> Unit,
    window: Window?,
    clockMode: ClockMode,
    clockDirection: ClockDirection,
    lookup1: Lookup?,
    lookup2: Lookup?,
    quantity: Double,
    canLock: Boolean,
    isLocked: Boolean,
    onToggleLock: () -> Unit,
    cameraDirection: String,
    onFlipCameraDirection: () -> Unit,
    flashEnabled: Boolean = false,
    onToggleFlash: () -> Unit = {}
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ){
        // The button is disabled and its click does nothing, so it acts only as a label. Its
        // colours are copied so that disabled content uses onSurface rather than the faded
        // disabled colour.
        if (showNfcPrompt) {
            // Disabled button that only indicates the NFC prompt
            FilledTonalButton(
                onClick = { },
                enabled = false,
                colors = ButtonDefaults.filledTonalButtonColors()
                    .copy(disabledContentColor = MaterialTheme.colorScheme.onSurface)
            ) {
                Icon(imageVector = Contactless, contentDescription = null)
                Spacer(modifier = Modifier.size(Spacing.small))
                Text(text = "Scan your card")
            }
        }

        // The gap is added only when both the card hint and the face trigger are requested, so a
        // single item has no stray space beside it.
        if(showNfcPrompt && showFaceTrigger)
            Spacer(modifier = Modifier.size(Spacing.medium))

        // After the three named arguments, the rest are passed by position. Their order must match
        // FaceVerificationMethod's parameter order exactly. Several of them share a type, such as
        // the Boolean flags and the two lookups, so a reorder could swap values without a compile
        // error.
        FaceVerificationMethod(
            faceVerificationFrameAssessmentResult = faceVerificationFrameAssessmentResult,
            faceExposure = faceExposure,
            faceFreezeCamera = faceFreezeCamera,
            window,
            showFaceTrigger,
            isFaceVerificationDialogOpen,
            onTriggerFaceVerificationManually,
            onCancelFaceVerification,
            onProcessFaceVerificationFrame,
            clockMode,
            clockDirection,
            lookup1,
            lookup2,
            quantity,
            canLock,
            isLocked,
            onToggleLock,
            cameraDirection,
            onFlipCameraDirection,
            flashEnabled,
            onToggleFlash

        )
    }

}

@Preview
@Composable
private fun EmployeeAuthenticationMethodPreview() {
    RemoteClockingTheme {
    }
}
