/*
 * Builds one 480 by 640 ARGB bitmap per call by colouring each pixel after the first oval it falls
 * in, then adding grain fixed by position and scaling by luma.
 */
package com.quavalia.core.data.face

import android.graphics.Bitmap

/**
 * Camera frames of drawn faces for the face tests: a skin-coloured oval with dark eyes, brows and
 * mouth on a blue-grey background, with a fixed fine texture. [turn] and [tilt] move the features
 * inside the oval (pixels), as a turned or tilted head does.
 */
data class SyntheticFace(
    val skin: Int,
    val eyeGap: Int,
    val mouthDrop: Int,
    val mouthHalf: Int,
    val luma: Float = 1f,
) {
    fun frame(turn: Int = 0, tilt: Int = 0, shift: Int = 0): Bitmap {
        val w = 480
        val h = 640
        // shift moves the oval and the features together, while turn and tilt offset only the
        // features from it.
        val cx = 240 + shift
        val cy = 330
        val ex = cx + turn
        val ey = cy - 40 - tilt
        val pixels = IntArray(w * h) { i ->
            val x = i % w
            val y = i / w
            // Grain runs from -11 to 11 and is constant over each 2 by 2 pixel block, so it is the
            // same in every frame.
            val grain = ((x / 2 * 7919 + y / 2 * 104729) % 23) - 11
            // The first matching oval wins, so eyes, brows and mouth paint over the skin oval, and
            // anything outside the oval is background.
            val base = when {
                inOval(x, y, ex - eyeGap, ey, 22, 10) || inOval(x, y, ex + eyeGap, ey, 22, 10) -> 0x2a2020
                inOval(x, y, ex - eyeGap, ey - 28, 26, 5) || inOval(x, y, ex + eyeGap, ey - 28, 26, 5) -> 0x3a2a20
                inOval(x, y, ex, ey + mouthDrop, mouthHalf, 11) -> 0x702020
                inOval(x, y, cx, cy, 115, 155) -> skin
                else -> 0x6080a0
            }
            // Takes one 8-bit channel, adds grain, scales by luma and clamps to 0 to 255; for
            // example, 200 plus a grain of 5 at luma 0.42 gives 86.
            fun ch(shift: Int) = ((((base shr shift) and 0xFF) + grain) * luma).toInt().coerceIn(0, 255)
            (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }
        // The copy returns a mutable bitmap.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }

    private fun inOval(x: Int, y: Int, cx: Int, cy: Int, rx: Int, ry: Int): Boolean {
        val dx = (x - cx).toFloat() / rx
        val dy = (y - cy).toFloat() / ry
        return dx * dx + dy * dy <= 1f
    }
}
