/*
 * Holds two composable lambdas: one calls DateTimeDisplay with no arguments, and the other renders
 * that call inside a Material3 Surface.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

/**
 * Composable singletons for DateTimeDisplay preview.
 */
object `ComposableSingletons$DateTimeDisplayKt` {
    internal val `lambda$2121177075`: @Composable () -> Unit =
        {
            DateTimeDisplay()
        }

    /**
     * The field above is read when this lambda runs.
     */
    internal val `lambda$-1495984274`: @Composable () -> Unit =
        {
            Surface(content = `lambda$2121177075`)
        }
}
