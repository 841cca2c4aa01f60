/*
 * Holds a Surface-wrapped composable that renders FaceVerificationStatusLabel in the Idle state
 * with the dark amber indicator color.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.presentation.designsystem.RemoteClockingAmberDark

/**
 * The outer lambda reads `lambda$1726534140` only when it runs, so declaring that lambda
 * afterwards is fine.
 */
internal object `ComposableSingletons$FaceVerificationStatusKt` {
    //region FaceVerificationStatus.kt
    internal val `lambda$-1082330889`: @Composable () -> Unit = {
        Surface(
            content = `lambda$1726534140`,
        )
    }
    internal val `lambda$1726534140`: @Composable () -> Unit = {
        FaceVerificationStatusLabel(
            faceVerificationFrameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,
            indicatorColor = RemoteClockingAmberDark,
        )
    }
    //endregion
}
