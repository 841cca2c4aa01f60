/*
 * Renders an icon that spins while a flag is set. The infinite transition always runs, and the
 * flag only chooses whether its current angle or zero is applied.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Sync

/**
 * An icon that turns clockwise, one turn a second, while [rotate] is true, and stands still at
 * its upright position otherwise.
 */
@Composable
fun RotatingIcon(
    rotate: Boolean,
    imageVector: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    val transition = rememberInfiniteTransition(label = "RotatingIcon")
    // The angle sweeps linearly from 0 to 360 over 1000 ms and then jumps back to 0 to restart,
    // which gives one steady turn per second. The transition keeps running even when rotate is
    // false. Turning rotation on therefore resumes at whatever angle the transition has reached,
    // not at 0.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "RotatingIconAngle",
    )
    // The icon has no content description, so accessibility services do not announce it.
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = modifier.rotate(if (rotate) angle else 0f),
        tint = tint,
    )
}

@Preview
@Composable
private fun RotatingIconPreview() {
    RemoteClockingTheme {
        RotatingIcon(
            rotate = true,
            imageVector = Sync,
        )
    }
}
