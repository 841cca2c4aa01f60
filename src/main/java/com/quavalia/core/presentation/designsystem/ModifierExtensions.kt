/*
 * Adds a shadow that shows only below a composable: the shadow is drawn inside a clip as wide as
 * the content but taller, so its spill at the top and sides is cut off.
 */
package com.quavalia.core.presentation.designsystem

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.bottomShadow(
    elevation: Dp,
    shape: Shape = RectangleShape,
    clip: Boolean = elevation > 0.dp,
    ambientColor: Color = DefaultShadowColor,
    spotColor: Color = DefaultShadowColor
): Modifier = this.drawWithCache {
    // Clip the content to the shape stretched downward by the shadow offset
    val adjustedSize = Size(size.width, size.height + (elevation.toPx() * 2.2f))
    // With elevation 4.dp at density 2, the clip height grows by 8 × 2.2 = 17.6 px; drawWithCache
    // keeps this path until the size changes.
    val outline = shape.createOutline(
        adjustedSize,
        layoutDirection,
        this
    )
    val path = Path()
    path.addOutline(outline)

    onDrawWithContent {
        // Shadow comes later in the modifier chain, so drawContent also draws it, and Intersect
        // clips the shadow too.
        clipPath(path, ClipOp.Intersect) {
            this@onDrawWithContent.drawContent()
        }
    }
}.shadow(elevation, shape, clip, ambientColor, spotColor)
