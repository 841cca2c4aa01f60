/*
 * Holds three composable lambdas as properties of one object, so each use reads the same instance
 * instead of building a new one. The first renders EmployeeAuthenticationMethod with fixed values,
 * the second places that content inside a Surface, and the third draws an employee badge icon for
 * a row.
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
import com.quavalia.core.presentation.designsystem.EmployeeBadge

// Composable lambdas held once and shared by every use
object ComposableSingletonsEmployeeAuthenticationMethodKt {
     /**
      * Every callback is an empty lambda, so retries, dialog notices, frame detections and camera
      * switches do nothing here; both mismatch hour values are null and hoursSinceLastClock is
      * 0.0.
      */
     internal val `lambda-1`: @Composable () -> Unit = {
            EmployeeAuthenticationMethod(
                showPleaseScanYourEmployeeId = true,
                isAutoDetectEnabled = true,
                assessmentStatus = FaceVerificationFrameAssessmentResult.Idle,
                showNoFaceDetectedDialog = false,
                multiplePersonWarning = null,
                onNoFaceDetectedDialogShown = { },
                onRetry = {  },
                livenessFrameDetectedAction = {  },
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
      * The body reads lambda-1 only when it is invoked, not while the object is being set up.
      */
     internal val `lambda-2`: @Composable () -> Unit = {
            Surface(content = `lambda-1`)
    }

     /**
      * The RowScope receiver means this can only go into a Row-style content slot; a null
      * contentDescription marks the icon as decorative, and Spacing.small pads every side.
      */
     internal val `lambda-3`: @Composable RowScope.() -> Unit = {
            Icon(imageVector = EmployeeBadge,
                contentDescription = null,
                modifier = Modifier.padding(Spacing.small))
    }
}
