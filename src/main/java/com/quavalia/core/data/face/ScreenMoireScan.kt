package com.quavalia.core.data.face

import android.graphics.Bitmap
import android.graphics.RectF

import com.quavalia.core.domain.face.screenMoireScore

/**
 * Scores the frame's face [box] for screen moiré. Returns 0 for a recycled
 * bitmap or when the clamped box is smaller than 16 pixels on a side.
 */
internal fun bitmapScreenMoireScore(bitmap: Bitmap, box: RectF): Float {
    if (bitmap.isRecycled) return 0f
    val width = bitmap.width
    val height = bitmap.height
    if (width < 2 || height < 2) return 0f
    val left = box.left.toInt().coerceIn(0, width - 1)
    val top = box.top.toInt().coerceIn(0, height - 1)
    // right and bottom are forced past left and top, so the box is never empty.
    val right = box.right.toInt().coerceIn(left + 1, width)
    val bottom = box.bottom.toInt().coerceIn(top + 1, height)
    val boxWidth = right - left
    val boxHeight = bottom - top
    // A 10 by 40 box still scores 0.
    if (boxWidth < 16 || boxHeight < 16) return 0f
    val pixels = IntArray(boxWidth * boxHeight)
    // The stride equals boxWidth, so rows pack tightly into pixels.
    bitmap.getPixels(pixels, 0, boxWidth, left, top, boxWidth, boxHeight)
    return screenMoireScore(pixels, boxWidth, boxHeight)
}
