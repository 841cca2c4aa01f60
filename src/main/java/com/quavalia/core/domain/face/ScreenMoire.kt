/*
 * Scores how strongly a frame shows the periodic grid left by filming a display: luma is sampled
 * onto a 64×64 grid, high-passed, and each row and column is autocorrelated to find its dominant
 * stripe period. A frame is scored both box-averaged over the whole image and as a
 * native-resolution center patch, and the higher score wins. [isScreenMoire] compares that score
 * with a fixed cutoff.
 */
package com.quavalia.core.domain.face

import kotlin.math.min

/**
 * Side of the square luma grid every score is computed on.
 */
private const val GRID = 64

/** Lag band (in grid cells) searched for a periodic stripe pattern. */
private const val MIN_LAG = 2
private const val MAX_LAG = 8

/**
 * Per-line autocorrelation needed to call a line strong, plus how many strong lines and what share
 * at one lag an axis needs.
 */
private const val STRONG_CORRELATION = 0.28f
private const val MIN_STRONG_LINES = 16
private const val MIN_LAG_CONCENTRATION = 0.45f

const val SCREEN_MOIRE_MIN_SCORE = 0.42f

fun isScreenMoire(score: Float): Boolean = score >= SCREEN_MOIRE_MIN_SCORE

/** Screen moiré score of a frame. The whole-frame and center-patch scores take the max, so
 * downscaling cannot hide a strong grid in the center. */
fun screenMoireScore(pixels: IntArray, width: Int, height: Int): Float {
    // Frames under 16 pixels on a side, or with too few pixels, score 0 rather than being read out
    // of range.
    if (width < 16 || height < 16 || pixels.size < width * height) return 0f
    val boxed = screenMoireScore(boxAverageLuma(pixels, width, height, GRID), GRID)
    // The center patch needs a full 64×64 window, so smaller frames keep only the box-averaged
    // score.
    if (width < GRID || height < GRID) return boxed
    val center = screenMoireScore(
        centerPatchLuma(pixels, width, height, GRID),
        GRID,
    )
    return maxOf(boxed, center)
}

internal fun screenMoireScore(luma: FloatArray, size: Int): Float {
    if (size < 16 || luma.size != size * size) return 0f
    val residual = highPass(luma, size)
    // Taking the minimum means both rows and columns must show a period, so stripes along one axis
    // alone score 0.
    return min(
        axisScore(residual, size, alongRows = true),
        axisScore(residual, size, alongRows = false),
    )
}

private fun highPass(src: FloatArray, size: Int): FloatArray {
    val out = FloatArray(src.size)
    for (y in 0 until size) {
        for (x in 0 until size) {
            var sum = 0f
            var count = 0
            for (dy in -1..1) {
                val yy = y + dy
                if (yy !in 0 until size) continue
                for (dx in -1..1) {
                    val xx = x + dx
                    if (xx !in 0 until size) continue
                    sum += src[yy * size + xx]
                    count++
                }
            }
            // Subtracts the mean of the 3×3 neighbourhood; at edges and corners only in-range
            // cells are averaged, so count is 6 or 4.
            out[y * size + x] = src[y * size + x] - sum / count
        }
    }
    return out
}

private fun axisScore(residual: FloatArray, size: Int, alongRows: Boolean): Float {
    val strongLags = IntArray(MAX_LAG + 1)
    var strong = 0
    for (line in 0 until size) {
        val (lag, score) = peakLag(residual, size, line, alongRows)
        if (lag in MIN_LAG..MAX_LAG && score >= STRONG_CORRELATION) {
            strongLags[lag]++
            strong++
        }
    }
    // For a 64 grid both checks demand 16 strong lines, since 64 / 4 is also 16.
    if (strong < MIN_STRONG_LINES && size == GRID) return 0f
    if (strong < size / 4) return 0f

    var mode = MIN_LAG
    // Ties keep the smaller lag because only a strictly higher count replaces the mode.
    for (lag in MIN_LAG + 1..MAX_LAG) if (strongLags[lag] > strongLags[mode]) mode = lag
    val concentration = strongLags[mode].toFloat() / strong
    if (concentration < MIN_LAG_CONCENTRATION) return 0f

    var sum = 0f
    var count = 0
    for (line in 0 until size) {
        val (lag, score) = peakLag(residual, size, line, alongRows)
        if (lag == mode && score >= STRONG_CORRELATION) {
            sum += score
            count++
        }
    }
    if (count == 0) return 0f
    val sharpness = sum / count
    // Example: 40 strong lines, 30 of them at lag 4, gives concentration 0.75; a mean mode-lag
    // score of 0.6 then gives 0.45, which reaches SCREEN_MOIRE_MIN_SCORE.
    return sharpness * concentration
}

private fun peakLag(
    residual: FloatArray,
    size: Int,
    line: Int,
    alongRows: Boolean,
): Pair<Int, Float> {
    val v = FloatArray(size)
    var mean = 0.0
    for (i in 0 until size) {
        val value =
            if (alongRows) residual[line * size + i] else residual[i * size + line]
        v[i] = value
        mean += value
    }
    mean /= size
    var energy = 0.0
    for (i in 0 until size) {
        v[i] = (v[i] - mean).toFloat()
        energy += v[i] * v[i]
    }
    // A flat line returns lag 0, which lies outside the searched band, so it never counts as
    // strong.
    if (energy < 1e-6) return 0 to 0f
    var bestLag = 0
    var best = 0f
    // best starts at 0, so only positive correlation is kept; with none, lag 0 is returned.
    for (lag in MIN_LAG..MAX_LAG) {
        var dot = 0.0
        for (i in 0 until size - lag) dot += v[i] * v[i + lag]
        val c = (dot / energy).toFloat()
        if (c > best) {
            best = c
            bestLag = lag
        }
    }
    return bestLag to best
}

internal fun boxAverageLuma(pixels: IntArray, width: Int, height: Int, size: Int): FloatArray {
    val out = FloatArray(size * size)
    for (y in 0 until size) {
        val y0 = (y * height) / size
        // When the image is smaller than the grid, a cell would be empty; forcing y1 past y0
        // repeats the source row instead. Example: height 16, size 64, y 0 gives y0 0 and y1 1.
        val y1 = (((y + 1) * height) / size).coerceAtLeast(y0 + 1).coerceAtMost(height)
        for (x in 0 until size) {
            val x0 = (x * width) / size
            val x1 = (((x + 1) * width) / size).coerceAtLeast(x0 + 1).coerceAtMost(width)
            var sum = 0.0
            var count = 0
            for (yy in y0 until y1) {
                val row = yy * width
                for (xx in x0 until x1) {
                    sum += luma(pixels[row + xx])
                    count++
                }
            }
            out[y * size + x] = (sum / count).toFloat()
        }
    }
    return out
}

internal fun centerPatchLuma(pixels: IntArray, width: Int, height: Int, size: Int): FloatArray {
    // Example: a 1280×720 frame gives the window origin 608, 328.
    val x0 = (width - size) / 2
    val y0 = (height - size) / 2
    val out = FloatArray(size * size)
    for (y in 0 until size) {
        val row = (y0 + y) * width + x0
        for (x in 0 until size) out[y * size + x] = luma(pixels[row + x])
    }
    return out
}

/**
 * Alpha bits are ignored; the weighted RGB sum is scaled to 0 to 1.
 */
private fun luma(pixel: Int): Float = (
    ((pixel shr 16) and 0xFF) * 0.299f +
        ((pixel shr 8) and 0xFF) * 0.587f +
        (pixel and 0xFF) * 0.114f
    ) / 255f
