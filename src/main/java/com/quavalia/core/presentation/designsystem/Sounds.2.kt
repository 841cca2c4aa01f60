package com.quavalia.core.presentation.designsystem

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext

// Provides a factory so the sounds are created with the current composition's context
val LocalSounds = compositionLocalOf<(Context) -> Sounds> {
    { context -> Sounds(context) }
}

/**
 * Every read calls the provided factory, so the default factory builds a new Sounds on each
 * access.
 */
val MaterialTheme.sounds: Sounds
    @Composable
    get() = LocalSounds.current(LocalContext.current)
