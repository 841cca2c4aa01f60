/*
 * Shows the home screen's face verification entry point. It has an optional button that asks the
 * caller to open the camera and a verification dialog whose visibility the caller controls. The
 * composable holds no state of its own. It passes the frame assessment, exposure, camera, flash,
 * clock and lock values straight to HomeScreenFaceVerificationDialog. It also sends the dialog's
 * dismissal and captured bitmaps back through the caller's callbacks.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.graphics.Bitmap
import android.view.Window
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.feature.home.presentation.R

/**
 * Optional parameters default to no exposure target, an unfrozen camera, flash off and a no-op
 * flash toggle, so callers without those features can leave them out.
 */
@Composable
fun FaceVerificationMethod(
    faceVerificationFrameAssessmentResult: FaceVerificationFrameAssessmentResult,
    faceExposure: FaceExposureTarget? = null,
    faceFreezeCamera: Boolean = false,
    window: Window?,
    isSupported: Boolean,
    isVerificationDialogOpen: Boolean,
    onTriggerManually: () -> Unit,
    onCancelVerification: () -> Unit,
    onProcessVerificationFrame: (Bitmap) -> Unit,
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
    // Only the manual trigger depends on isSupported; the dialog below is composed either way and
    // opens whenever isVerificationDialogOpen is true.
    if (isSupported) {
        FilledTonalButton(
            onClick = onTriggerManually,
            colors = ButtonDefaults.filledTonalButtonColors().copy(
                containerColor = MaterialTheme.colorScheme.tertiary,
                contentColor = MaterialTheme.colorScheme.onTertiary
            ),
        ) {
            Text(
                text = stringResource(R.string.lbl_open_camera),
            )
        }
    }

    // Dismissing the dialog is reported as onCancelVerification, and bitmaps the dialog hands back
    // go to onProcessVerificationFrame.
    HomeScreenFaceVerificationDialog(
        faceVerificationFrameAssessmentResult = faceVerificationFrameAssessmentResult,
        faceExposure = faceExposure,
        faceFreezeCamera = faceFreezeCamera,
        window = window,
        open = isVerificationDialogOpen,
        cameraDirection = cameraDirection,
        onFlipCameraDirection = onFlipCameraDirection,
        flashEnabled = flashEnabled,
        onToggleFlash = onToggleFlash,
        onDismiss = onCancelVerification,
        onProcessFrame = onProcessVerificationFrame,
        clockMode = clockMode,
        clockDirection = clockDirection,
        lookup1 = lookup1,
        lookup2 = lookup2,
        quantity = quantity,
        canLock = canLock,
        isLocked = isLocked,
        onToggleLock = onToggleLock
    )
}

@Preview
@Composable
private fun FaceVerificationMethodPreview() {
    RemoteClockingTheme {
    }
}
