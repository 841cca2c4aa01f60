/*
 * Holds reusable composable lambdas for the face verification dialog: a flip-camera icon and a
 * Surface-wrapped FaceVerificationDialog in its idle state.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.presentation.designsystem.FlipCamera

/**
 * The flip-camera icon passes a null content description, so accessibility services treat it as
 * decorative.
 */
internal object `ComposableSingletons$FaceVerificationDialogKt` {
    //region FaceVerificationDialog.kt
    internal val `lambda$-584100244`: @Composable () -> Unit = {
        Icon(
            imageVector = FlipCamera,
            contentDescription = null,
        )
    }
    /**
     * Its target is read only when this lambda runs, so the later declaration is fine.
     */
    internal val `lambda$1286009419`: @Composable () -> Unit = {
        Surface(
            content = `lambda$-200092848`,
        )
    }
    /**
     * isFrontCamera and the "front" command agree, and a null frame with Idle shows the dialog
     * before any capture.
     */
    internal val `lambda$-200092848`: @Composable () -> Unit = {
        FaceVerificationDialog(
            previewFrame = null,
            isFrontCamera = true,
            cameraCommand = "front",
            frameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,
            onRetry = {},
            onDismiss = {},
            onFrameCaptured = {},
        )
    }
    //endregion
}
