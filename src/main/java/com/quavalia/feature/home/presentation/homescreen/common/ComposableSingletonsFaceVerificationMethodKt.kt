/*
 * Holds three composable lambdas as properties of one object, so each use shares the same
 * instance. The first renders FaceVerificationMethod with fixed values: idle assessment,
 * auto-detect on, no warning or dialog, time attendance with auto direction, and no-op callbacks.
 * The second places that content inside a Surface, and the third draws a face icon for a row.
 */
@file:Suppress("ktlint")

package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Face

// Composable lambdas held once and shared by every use
object ComposableSingletonsFaceVerificationMethodKt {
     /**
      * Unlike the employee variant, this call takes onLivenessFrameDetected and has no scan-prompt
      * flag; mismatch hours stay null and hoursSinceLastClock is 0.0.
      */
     internal val `lambda-1`: @Composable () -> Unit = {
            FaceVerificationMethod(
                assessmentStatus = FaceVerificationFrameAssessmentResult.Idle,
                multiplePersonWarning = null,
                isAutoDetectEnabled = true,
                showNoFaceDetectedDialog = false,
                onNoFaceDetectedDialogShown = { },
                onRetry = { },
                onLivenessFrameDetected = { },
                clockMode = ClockMode.TimeAttendance,
                clockDirection = ClockDirection.Auto,
                clockDirectionVerificationMismatchOutGapHours = null,
                clockDirectionVerificationMismatchOutSegmentHours = null,
                hoursSinceLastClock = 0.0,
                showLivenessFailureDetail = false,
                showLivenessFailureDiagnostics = false,
                onDismissLivenessFailureSnackbar = { },
                cameraFacingGuidanceText = "front",
                onSwitchCamera = { }
            )
    }

     /**
      * lambda-1 is read only when this body runs.
      */
     internal val `lambda-2`: @Composable () -> Unit = {
            Surface(content = `lambda-1`)
    }

     /**
      * The null contentDescription marks the face icon as decorative, and Spacing.small pads each
      * side.
      */
     internal val `lambda-3`: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Face,
                contentDescription = null,
                modifier = Modifier.padding(Spacing.small))
    }
}
