/*
 * Renders PieceworkFragment with default LookupState and PieceworkState and callbacks that ignore
 * their arguments, then wraps that content in a Material 3 Surface.
 */
package com.quavalia.feature.home.presentation.homescreen.piecework

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.feature.home.presentation.homescreen.LookupState

// Default states with no-op callbacks.
private val pieceworkContent: @Composable () -> Unit = {
    PieceworkFragment(
        LookupState(),
        PieceworkState(),
        { _: Lookup -> },
        { _: Lookup -> },
        { _: Double -> },
        { _: LookupCategory, _: String -> },
    )
}

/**
 * The fragment goes in as the Surface's content slot, so it is drawn with every other Surface
 * parameter left at its default.
 */
private val pieceworkScreenSurface: @Composable () -> Unit = {
    Surface(
        content = pieceworkContent,
    )
}
