/*
 * Prepares and scores the multi-scale anti-spoof check. Each model is paired with the factor by
 * which the face box grows before cropping, and antiSpoofCrop turns that factor into a rectangle
 * clamped to the frame. antiSpoofInput packs an 80×80 crop into the flat input array. Each model's
 * logits go through softmax, and combinedRealScore averages the real-class probability across all
 * scales.
 */
package com.quavalia.core.data.face

import org.tensorflow.lite.Interpreter
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** One anti-spoof model and the scale of the face box it reads. */
internal class AntiSpoofScaleModel(val interpreter: Interpreter, val cropScale: Float)

/** Index of the "real face" class in the three-class anti-spoof output. */
private const val ANTI_SPOOF_REAL_CLASS = 1

/**
 * The face box grown [scale] times about its centre, shrunk where it would not fit and shifted
 * inside the [width]×[height] frame.
 */
internal fun antiSpoofCrop(left: Float, top: Float, right: Float, bottom: Float, scale: Float, width: Int, height: Int): CropRect {
    // Both sides are floored at 1, so a degenerate box never divides by zero below.
    val boxWidth = max(1f, right - left)
    val boxHeight = max(1f, bottom - top)
    // Example: a 100×50 box in a 640×480 frame at scale 2.7 keeps fit 2.7, since the frame allows
    // up to 6.39, and gives a 270×135 crop; a box too big for the frame lowers fit instead.
    val fit = min(scale, min((width - 1) / boxWidth, (height - 1) / boxHeight)).coerceAtLeast(1e-3f)
    val cropWidth = (boxWidth * fit).roundToInt().coerceIn(1, width)
    val cropHeight = (boxHeight * fit).roundToInt().coerceIn(1, height)
    // The crop is centred on the box and then clamped inside the frame; a box centred at x 150
    // gives left 15.
    val cropLeft = ((left + right) / 2f - cropWidth / 2f).roundToInt().coerceIn(0, width - cropWidth)
    val cropTop = ((top + bottom) / 2f - cropHeight / 2f).roundToInt().coerceIn(0, height - cropHeight)
    return CropRect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight)
}

internal fun softmax(logits: FloatArray): FloatArray {
    // Subtracting the largest logit keeps exp from overflowing without changing the result; an
    // empty array comes back unchanged.
    val top = logits.maxOrNull() ?: return logits
    val exps = logits.map { exp((it - top).toDouble()) }
    val sum = exps.sum()
    return FloatArray(logits.size) { (exps[it] / sum).toFloat() }
}

/** Mean "real" probability over the scales' softmax outputs; null with no output. */
internal fun combinedRealScore(outputs: List<FloatArray>): Float? {
    if (outputs.isEmpty()) return null
    // Every output needs at least two entries, or the index throws.
    return outputs.map { it[ANTI_SPOOF_REAL_CLASS] }.average().toFloat()
}

/** 80×80 ARGB pixels as the model's input: B, G, R per pixel, 0..255. */
internal fun antiSpoofInput(pixels: IntArray): FloatArray = FloatArray(pixels.size * 3).also { out ->
    for (i in pixels.indices) {
        // ARGB keeps blue in the lowest byte, so this order yields B, G, R and drops alpha.
        out[i * 3] = (pixels[i] and 0xFF).toFloat()
        out[i * 3 + 1] = ((pixels[i] shr 8) and 0xFF).toFloat()
        out[i * 3 + 2] = ((pixels[i] shr 16) and 0xFF).toFloat()
    }
}
