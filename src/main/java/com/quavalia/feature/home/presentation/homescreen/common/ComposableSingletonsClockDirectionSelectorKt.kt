/*
 * Holds composable lambdas that show a ClockDirectionSelector with fixed arguments inside a
 * Material3 Surface, once with isClockingIn false and once with true. Each Surface lambda passes a
 * sibling field as its content, so running the outer lambda draws the selector.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.presentation.designsystem.ClockIn

/**
 * Composable singletons for ClockDirectionSelector preview.
 */
object `ComposableSingletons$ClockDirectionSelectorKt` {
    /**
     * The sibling field is read only when this lambda runs, which is after the object has set all
     * its fields, so declaring that field further down is fine.
     */
    internal val `lambda$1867742472`: @Composable () -> Unit =
        {
            Surface(content = `lambda$528809613`)
        }

    /**
     * Not-clocking-in state, with the label "Clock In" and a click handler that does nothing.
     */
    internal val `lambda$528809613`: @Composable () -> Unit =
        {
            ClockDirectionSelector(
                isClockingIn = false,
                text = "Clock In",
                icon = ClockIn,
                onClick = {},
            )
        }

    internal val `lambda$529082887`: @Composable () -> Unit =
        {
            Surface(content = `lambda$-1496889140`)
        }

    /**
     * Same arguments as above except isClockingIn is true.
     */
    internal val `lambda$-1496889140`: @Composable () -> Unit =
        {
            ClockDirectionSelector(
                isClockingIn = true,
                text = "Clock In",
                icon = ClockIn,
                onClick = {},
            )
        }
}
