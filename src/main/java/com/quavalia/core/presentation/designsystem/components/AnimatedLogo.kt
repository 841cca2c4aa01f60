/*
 * Overlays the logo mask on the logo and drives the mask's opacity from an endless transition.
 * Only the overlay changes, while the base image stays fixed.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.R
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

/**
 * The logo with its mask laid over it; the mask fades in and out every two seconds, so the logo
 * seems to pulse. The caller's modifier sets the size.
 */
@Composable
fun AnimatedLogo(
    modifier: Modifier = Modifier,
) {
    // The transition keeps running for as long as the logo stays in composition.
    val transition = rememberInfiniteTransition(label = "AnimatedLogo")
    // Each tween runs from 0 to 1 over 1000 ms, and RepeatMode.Reverse plays it back, so one full
    // fade in and out takes two seconds.
    val maskAlpha by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "AnimatedLogoMask",
    )
    // Both images fill the same Box, so the mask lies exactly over the logo; the caller's modifier
    // sets the size.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.rc_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
        // Declared second, so it draws on top of the logo.
        Image(
            painter = painterResource(R.drawable.rc_logo_mask),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(maskAlpha),
        )
    }
}

/**
 * Wrapped in the theme, with no size modifier passed.
 */
@Preview
@Composable
private fun AnimatedLogoPreview() {
    RemoteClockingTheme {
        AnimatedLogo()
    }
}
