// Part of the stand-in for MediaPipe tasks-vision (not served): the pixel analysis that the
// stand-in FaceDetector and FaceLandmarker share. Faces are found as connected regions of
// skin-coloured pixels; eyes and mouth as the dark pixels inside such a region.
package com.google.mediapipe.tasks.vision.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import com.google.mediapipe.tasks.core.BaseOptions

/** A connected skin-coloured region, in pixels (right and bottom exclusive). */
class SkinBlob internal constructor(val box: RectF, val cells: Int)

/** Eye and mouth centres found inside a [SkinBlob], in pixels. */
class FaceFeatures internal constructor(
    val box: RectF,
    val rightEyeX: Float, val rightEyeY: Float,
    val leftEyeX: Float, val leftEyeY: Float,
    val mouthX: Float, val mouthY: Float, val mouthHalfWidth: Float,
)

object StandInVision {
    private const val CELL = 4

    /** Opens the task's model asset; the stand-in accepts only its own placeholder file. */
    fun requireModel(context: Context, options: BaseOptions) {
        val path = requireNotNull(options.modelAssetPath) { "model asset path missing" }
        // MediaPipe reads a model bundle from this asset and runs it. This stub reads the asset
        // only to check its placeholder header and uses nothing else from it.
        val header = context.assets.open(path).use { it.readBytes() }.decodeToString()
        require(header.startsWith("mediapipe-stand-in")) { "$path is not a stand-in model" }
    }

    fun pixels(bitmap: Bitmap): IntArray =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    private fun isSkin(c: Int): Boolean {
        val r = (c shr 16) and 0xFF
        val g = (c shr 8) and 0xFF
        val b = c and 0xFF
        return r > 60 && g > 30 && r > g + 10 && r > b + 10
    }

    private fun luma(c: Int): Float =
        0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)

    /** Skin regions of at least 1.5 % of the frame, largest first. */
    fun skinBlobs(pixels: IntArray, width: Int, height: Int): List<SkinBlob> {
        val cols = width / CELL
        val rows = height / CELL
        if (cols == 0 || rows == 0) return emptyList()
        val skin = BooleanArray(cols * rows) { cell ->
            val cx = (cell % cols) * CELL
            val cy = (cell / cols) * CELL
            var count = 0
            for (y in cy until cy + CELL) for (x in cx until cx + CELL) if (isSkin(pixels[y * width + x])) count++
            count * 2 > CELL * CELL
        }
        val seen = BooleanArray(skin.size)
        val blobs = mutableListOf<SkinBlob>()
        for (start in skin.indices) {
            if (!skin[start] || seen[start]) continue
            var minX = cols; var minY = rows; var maxX = -1; var maxY = -1; var cells = 0
            val stack = ArrayDeque<Int>().apply { add(start) }
            seen[start] = true
            while (stack.isNotEmpty()) {
                val cell = stack.removeLast()
                val x = cell % cols
                val y = cell / cols
                cells++
                minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y)
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    if (nx !in 0 until cols || ny !in 0 until rows) continue
                    val next = ny * cols + nx
                    if (skin[next] && !seen[next]) { seen[next] = true; stack.add(next) }
                }
            }
            if (cells * 1000 >= cols * rows * 15 && cells >= 16) {
                blobs += SkinBlob(
                    RectF((minX * CELL).toFloat(), (minY * CELL).toFloat(), ((maxX + 1) * CELL).toFloat(), ((maxY + 1) * CELL).toFloat()),
                    cells,
                )
            }
        }
        return blobs.sortedByDescending { it.cells }
    }

    /** Eyes: dark pixels of the upper face, split at the box centre; mouth: dark pixels below. */
    fun features(pixels: IntArray, width: Int, blob: SkinBlob): FaceFeatures? {
        val box = blob.box
        val left = box.left.toInt(); val top = box.top.toInt()
        val right = box.right.toInt(); val bottom = box.bottom.toInt()
        var skinSum = 0.0; var skinCount = 0
        for (y in top until bottom) for (x in left until right) {
            val c = pixels[y * width + x]
            if (isSkin(c)) { skinSum += luma(c); skinCount++ }
        }
        if (skinCount == 0) return null
        val dark = 0.6f * (skinSum / skinCount).toFloat()
        val h = bottom - top
        val centerX = (left + right) / 2
        fun centroid(x0: Int, x1: Int, y0: Int, y1: Int): Triple<Float, Float, Float>? {
            var sx = 0.0; var sy = 0.0; var sxx = 0.0; var n = 0
            for (y in y0 until y1) for (x in x0 until x1) {
                val c = pixels[y * width + x]
                if (!isSkin(c) && luma(c) < dark) { sx += x; sy += y; sxx += x.toDouble() * x; n++ }
            }
            if (n < 4) return null
            val mx = sx / n
            return Triple(mx.toFloat(), (sy / n).toFloat(), kotlin.math.sqrt(maxOf(0.0, sxx / n - mx * mx)).toFloat())
        }
        val eyeTop = top + h / 5
        val eyeBottom = top + h * 55 / 100
        val imageLeftEye = centroid(left, centerX, eyeTop, eyeBottom) ?: return null
        val imageRightEye = centroid(centerX, right, eyeTop, eyeBottom) ?: return null
        val mouth = centroid(left + (right - left) / 5, right - (right - left) / 5, top + h * 3 / 5, bottom - h / 20)
            ?: return null
        // Non-mirrored frames show the person's right eye on the image's left.
        return FaceFeatures(
            box,
            imageLeftEye.first, imageLeftEye.second,
            imageRightEye.first, imageRightEye.second,
            mouth.first, mouth.second, maxOf(1f, 1.7f * mouth.third),
        )
    }
}
