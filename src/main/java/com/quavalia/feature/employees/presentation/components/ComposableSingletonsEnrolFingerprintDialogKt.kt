/*
 * Supplies ready-built composable content that renders EnrolFingerprintDialog with fixed arguments
 * and two empty callbacks. The lambdas come in pairs, and each even-numbered one reads the odd one
 * before it through the object when it runs. Because the fields are vars, reassigning an odd
 * lambda changes what its Surface wrapper shows.
 */
package com.quavalia.feature.employees.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

import com.quavalia.core.domain.employee_auth.FingerprintPosture
import com.quavalia.feature.employees.presentation.EnrolFingerprintProcessState

/**
 * Shared composable lambdas showing [EnrolFingerprintDialog] in its different states,
 * each also wrapped in a [Surface].
 */
object ComposableSingletonsEnrolFingerprintDialogKt {

    /**
     * The two empty lambdas fill the dialog's callback parameters, so any interaction in this
     * rendering does nothing.
     */
    internal var lambda_1: @Composable () -> Unit = {
        EnrolFingerprintDialog(
            EnrolFingerprintProcessState.AwaitingCapture,
            FingerprintPosture.RightIndex,
            {},
            {},
        )
    }

    internal var lambda_2: @Composable () -> Unit = {
        Surface(content = ComposableSingletonsEnrolFingerprintDialogKt.lambda_1)
    }

    /**
     * Uses the same arguments as lambda_1 but is a separate field, so lambda_4 can be redirected
     * without touching lambda_2.
     */
    internal var lambda_3: @Composable () -> Unit = {
        EnrolFingerprintDialog(
            EnrolFingerprintProcessState.AwaitingCapture,
            FingerprintPosture.RightIndex,
            {},
            {},
        )
    }

    internal var lambda_4: @Composable () -> Unit = {
        Surface(content = ComposableSingletonsEnrolFingerprintDialogKt.lambda_3)
    }

    /**
     * Only this pair shows CaptureFailure, while the posture stays RightIndex as in the others.
     */
    internal var lambda_5: @Composable () -> Unit = {
        EnrolFingerprintDialog(
            EnrolFingerprintProcessState.CaptureFailure,
            FingerprintPosture.RightIndex,
            {},
            {},
        )
    }

    internal var lambda_6: @Composable () -> Unit = {
        Surface(content = ComposableSingletonsEnrolFingerprintDialogKt.lambda_5)
    }
}
