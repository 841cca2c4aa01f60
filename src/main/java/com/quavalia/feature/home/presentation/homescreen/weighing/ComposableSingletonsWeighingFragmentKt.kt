package com.quavalia.feature.home.presentation.homescreen.weighing

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.feature.home.presentation.homescreen.LookupState

// Preview content for [WeighingFragment]: the screen with default states and no-op callbacks.

/** The default-state weighing screen wrapped in a [Surface]. */
internal val weighingFragmentPreview: @Composable () -> Unit = {
    Surface(content = WeighingFragmentContent)
}

/**
 * Fresh default states and three no-op callbacks; the last callback takes two arguments, which are
 * ignored. Used as the Surface content above.
 */
internal val WeighingFragmentContent: @Composable () -> Unit = {
    WeighingFragment(
        LookupState(),
        WeighingState(),
        {},
        {},
        { _, _ -> },
    )
}
