/*
 * Keeps two composable lambdas as single shared instances: one draws ClockContextSummary for
 * clocking in under time attendance, and the other places it inside a Surface.
 */
@file:Suppress("ktlint")

package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode

// Composable lambdas held once and shared by every use
object ComposableSingletonsHomeScreenFaceVerificationDialogKt {
     /**
      * The geofence is registered, the clear-selection option is hidden, and its callback does
      * nothing.
      */
     internal val `lambda-1`: @Composable () -> Unit = {
            ClockContextSummary(clockMode = ClockMode.TimeAttendance,
                clockDirection = ClockDirection.In,
                hoursSinceLastClock = 0.0,
                clockDirectionVerificationMismatchOutGapHours = null,
                clockDirectionVerificationMismatchOutSegmentHours = null,
                geofenceRegistered = true,
                showClearClockModeSelection = false,
                onClearClockModeSelection = { },
            )
    }

     internal val `lambda-2`: @Composable () -> Unit = {
            Surface(content = `lambda-1`)
    }
}
