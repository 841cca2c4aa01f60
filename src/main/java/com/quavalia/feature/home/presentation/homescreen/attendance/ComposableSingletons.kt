/*
 * Holds four composable lambdas, each built once by composableLambdaInstance with a fixed key and
 * tracked = false. Two render TimeAttendanceFragment with fixed clocked-out or clocked-in inputs
 * and empty callbacks. The other two show those lambdas inside a Material 3 Surface by passing
 * them as its content.
 */
package com.quavalia.feature.home.presentation.homescreen.attendance

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.quavalia.core.domain.clock.ClockDirection

object `ComposableSingletons$TimeAttendanceFragmentKt` {

    /**
     * Clocked-out inputs: not clocked in, last direction Out and no clocking in progress; the
     * callbacks are empty, so taps change nothing.
     */
    internal val `lambda$-762968292`: @Composable () -> Unit = composableLambdaInstance(
        key = -762968292,
        tracked = false,
    ) @Composable {
        TimeAttendanceFragment(
            isClockedIn = false,
            lastDirection = ClockDirection.Out,
            isClocking = false,
            onClockIn = {},
            onClockOut = {},
            onCancel = {},
        )
    } as @Composable () -> Unit

    /**
     * Preview for TimeAttendanceFragment - Not clocked in state.
     */
    internal val `lambda$-1154155753`: @Composable () -> Unit = composableLambdaInstance(
        key = -1154155753,
        tracked = false,
    ) @Composable {
        // The inner lambda becomes the Surface content, so the fragment is drawn over the
        // Surface's theme background.
        Surface(content = `lambda$-762968292`)
    } as @Composable () -> Unit

    /**
     * Clocked-in counterpart: isClockedIn is true with ClockDirection.In, still not clocking, with
     * the same empty callbacks.
     */
    internal val `lambda$1438516525`: @Composable () -> Unit = composableLambdaInstance(
        key = 1438516525,
        tracked = false,
    ) @Composable {
        TimeAttendanceFragment(
            isClockedIn = true,
            lastDirection = ClockDirection.In,
            isClocking = false,
            onClockIn = {},
            onClockOut = {},
            onCancel = {},
        )
    } as @Composable () -> Unit

    /**
     * Preview for TimeAttendanceFragment - Clocked in state.
     */
    internal val `lambda$-1517517912`: @Composable () -> Unit = composableLambdaInstance(
        key = -1517517912,
        tracked = false,
    ) @Composable {
        Surface(content = `lambda$1438516525`)
    } as @Composable () -> Unit
}
