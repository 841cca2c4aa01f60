/*
 * Holds composable lambdas that render ClockingStatusDialog for three fixed ClockingServiceState
 * values: processing, a successful clock-in with sample employee fields, and a failed clock with
 * the reason EmployeeAlreadyClockedIn. The three outer fields each wrap one of these in a
 * Material3 Surface by passing the matching field as content. That field is read when the lambda
 * runs, not when the object is built.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.SuccessfulClockStatus

/**
 * Composable singletons for ClockingStatusDialog previews.
 */
object `ComposableSingletons$ClockingStatusDialogKt` {
    internal val `lambda$1929552938`: @Composable () -> Unit =
        {
            Surface(content = `lambda$-473690491`)
        }

    internal val `lambda$652539365`: @Composable () -> Unit =
        {
            Surface(content = `lambda$-833562902`)
        }

    internal val `lambda$956409644`: @Composable () -> Unit =
        {
            Surface(content = `lambda$-1258726671`)
        }

    /**
     * Failure state, where UnsuccessfulClock carries the verification result as its reason.
     */
    internal val `lambda$-1258726671`: @Composable () -> Unit =
        {
            ClockingStatusDialog(
                ClockingServiceState.UnsuccessfulClock(
                    reason = ClockVerificationResult.EmployeeAlreadyClockedIn,
                ),
            )
        }

    /**
     * In-progress state, which takes no data.
     */
    internal val `lambda$-473690491`: @Composable () -> Unit =
        {
            ClockingStatusDialog(
                ClockingServiceState.ProcessingClockingAttempt,
            )
        }

    /**
     * SuccessfulClock with status ClockedIn and fixed sample values for every field.
     */
    internal val `lambda$-833562902`: @Composable () -> Unit =
        {
            ClockingStatusDialog(
                ClockingServiceState.SuccessfulClock(
                    recordId = 0L,
                    employeeId = "",
                    employeeNumber = 1,
                    employeeFirstName = "John",
                    employeeLastName = "Doe",
                    status = SuccessfulClockStatus.ClockedIn,
                ),
            )
        }
}
