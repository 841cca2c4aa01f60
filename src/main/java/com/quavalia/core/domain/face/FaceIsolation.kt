/*
 * Prepares a square face crop, stored as row-major ARGB ints with `size` pixels per side, by
 * greying out everything outside a centred oval and normalising the luma of the pixels inside it.
 * Both public functions rely on insideOval for the same oval, and normalisation works through
 * pixelLuma and withLuma, using either one global gamma or tiled CLAHE. Every function writes to a
 * copy and returns it, leaving the input array unchanged.
 */
package com.quavalia.core.domain.face

/**
 * The crop is split into an 8x8 grid, and each tile builds its own histogram and mapping.
 */
private const val CLAHE_TILES = 8

private const val CLAHE_BINS = 256

/**
 * Multiple of a tile's mean bin count above which a bin is clipped.
 */
private const val CLAHE_CLIP_LIMIT = 2.0f

/** Neutral grey for all non-face pixels, independent of the frame's lighting. */
private const val NEUTRAL_GREY = 0xFF808080.toInt()

/**
 * Forty halvings shrink the 0.05..20 gamma interval to about 2e-11.
 */
private const val GAMMA_SEARCH_STEPS = 40

/** Replace every pixel outside the face oval with [NEUTRAL_GREY]. */
fun maskOutsideFaceOval(
    pixels: IntArray,
    size: Int,
): IntArray {
    val out = pixels.copyOf()
    for (y in 0 until size) {
        for (x in 0 until size) {
            if (!insideOval(x, y, size)) {
                out[y * size + x] = NEUTRAL_GREY
            }
        }
    }
    return out
}

/** Normalise the luma of the pixels inside the face oval with the chosen [method]. */
fun normaliseFaceLuma(
    pixels: IntArray,
    size: Int,
    method: LumaNormalisation,
): IntArray =
    when (method) {
        LumaNormalisation.Gamma -> gammaNormalise(pixels, size)
        LumaNormalisation.Clahe -> claheNormalise(pixels, size)
    }

private fun insideOval(
    x: Int,
    y: Int,
    size: Int,
): Boolean {
    val centre = size / 2f
    // The horizontal semi-axis is 0.46*size and the vertical one is 0.5*size, measured from pixel
    // centres. For size 100, pixel (0,50) gives nx ≈ (0.5-50)/46 ≈ -1.08, so it lies outside.
    val nx = (x + 0.5f - centre) / (size * 0.46f)
    val ny = (y + 0.5f - centre) / (size * 0.5f)
    return nx * nx + ny * ny <= 1f
}

private fun pixelLuma(pixel: Int): Float {
    val r = (pixel shr 16) and 0xFF
    val g = (pixel shr 8) and 0xFF
    val b = pixel and 0xFF
    // Rec. 601 weights, so the result lies in 0..255.
    return r * 0.299f + g * 0.587f + b * 0.114f
}

/** Recolour [pixel] so its luma becomes [newLuma], preserving hue by scaling its channels. */
private fun withLuma(
    pixel: Int,
    oldLuma: Float,
    newLuma: Float,
): Int {
    // When luma is below 1, scaling the channels would divide by nearly zero, so the pixel becomes
    // flat grey at the target luma.
    val factor = if (oldLuma < 1f) null else newLuma / oldLuma
    val r: Int
    val g: Int
    val b: Int
    if (factor == null) {
        val v = newLuma.toInt().coerceIn(0, 255)
        r = v
        g = v
        b = v
    } else {
        // Each channel is clamped on its own, so a saturated channel can leave the final luma
        // below the target.
        r = ((pixel shr 16 and 0xFF) * factor).toInt().coerceIn(0, 255)
        g = ((pixel shr 8 and 0xFF) * factor).toInt().coerceIn(0, 255)
        b = ((pixel and 0xFF) * factor).toInt().coerceIn(0, 255)
    }
    // The original alpha byte is kept.
    return (pixel and -0x1000000) or (r shl 16) or (g shl 8) or b
}

private fun gammaNormalise(
    pixels: IntArray,
    size: Int,
): IntArray {
    val out = pixels.copyOf()
    val inside = BooleanArray(pixels.size)
    val lumas = FloatArray(pixels.size)
    var count = 0
    for (y in 0 until size) {
        for (x in 0 until size) {
            val index = y * size + x
            if (insideOval(x, y, size)) {
                inside[index] = true
                lumas[index] = pixelLuma(pixels[index])
                count++
            }
        }
    }
    // With no pixels inside the oval, for example when size is 0, the copy is returned unchanged.
    if (count == 0) return out

    fun meanFor(gamma: Double): Double {
        var sum = 0.0
        for (i in pixels.indices) {
            if (!inside[i]) continue
            val x = lumas[i] / 255.0
            sum += 255.0 * Math.pow(x, gamma)
        }
        return sum / count
    }

    // Bisect for the gamma that brings the mean face luma to 128.
    var lo = 0.05
    var hi = 20.0
    repeat(GAMMA_SEARCH_STEPS) {
        val mid = (lo + hi) / 2.0
        // For luma in 0..1, a larger gamma darkens the result, so the mean falls as gamma rises. A
        // mean above 128 therefore moves lo up.
        if (meanFor(mid) > 128.0) lo = mid else hi = mid
    }
    val gamma = (lo + hi) / 2.0
    for (i in pixels.indices) {
        if (!inside[i]) continue
        // For example, luma 64 with gamma 0.5 gives 255*sqrt(0.251) ≈ 127.8.
        val target = ((255.0 * Math.pow(lumas[i] / 255.0, gamma)).toFloat())
        out[i] = withLuma(pixels[i], lumas[i], target)
    }
    return out
}

/** Contrast-limited adaptive histogram equalisation over one face-pixel population. */
private fun claheNormalise(
    pixels: IntArray,
    size: Int,
): IntArray {
    val out = pixels.copyOf()
    // A fractional tile size covers sizes that are not multiples of 8, and the coerce calls below
    // put any overflow into the last tile.
    val tileSize = size.toFloat() / CLAHE_TILES
    val inside = BooleanArray(pixels.size)
    val lumas = FloatArray(pixels.size)
    val hist = Array(CLAHE_TILES * CLAHE_TILES) { IntArray(CLAHE_BINS) }

    for (y in 0 until size) {
        for (x in 0 until size) {
            val index = y * size + x
            if (!insideOval(x, y, size)) continue
            inside[index] = true
            lumas[index] = pixelLuma(pixels[index])
            // Only pixels inside the oval are counted, so corner tiles can be sparse or empty.
            val tx = (x / tileSize).toInt().coerceAtMost(CLAHE_TILES - 1)
            val ty = (y / tileSize).toInt().coerceAtMost(CLAHE_TILES - 1)
            val bin = lumas[index].toInt().coerceIn(0, CLAHE_BINS - 1)
            hist[ty * CLAHE_TILES + tx][bin]++
        }
    }

    val maps = Array(CLAHE_TILES * CLAHE_TILES) { claheMap(hist[it]) }

    for (y in 0 until size) {
        for (x in 0 until size) {
            val index = y * size + x
            if (!inside[index]) continue
            // fx and fy place the pixel between tile centres for bilinear blending of four tile
            // maps. Capping x0 and y0 at 6 keeps x0+1 and y0+1 valid, and fx=7 gives ax=1.
            val fx = ((x + 0.5f) / tileSize - 0.5f).coerceIn(0f, (CLAHE_TILES - 1).toFloat())
            val fy = ((y + 0.5f) / tileSize - 0.5f).coerceIn(0f, (CLAHE_TILES - 1).toFloat())
            val x0 = Math.floor(fx.toDouble()).toInt().coerceAtMost(CLAHE_TILES - 2)
            val y0 = Math.floor(fy.toDouble()).toInt().coerceAtMost(CLAHE_TILES - 2)
            val ax = fx - x0
            val ay = fy - y0
            val bin = lumas[index].toInt().coerceIn(0, CLAHE_BINS - 1)
            val top = maps[y0 * CLAHE_TILES + x0][bin] * (1 - ax) + maps[y0 * CLAHE_TILES + x0 + 1][bin] * ax
            val bottom = maps[(y0 + 1) * CLAHE_TILES + x0][bin] * (1 - ax) + maps[(y0 + 1) * CLAHE_TILES + x0 + 1][bin] * ax
            val mapped = top * (1 - ay) + bottom * ay
            out[index] = withLuma(pixels[index], lumas[index], mapped)
        }
    }
    return out
}

/**
 * Per-tile equalisation function with the contrast-limit clip and redistribution applied, mapping
 * each luminance bin to a cumulative brightness in `0..255`.
 */
private fun claheMap(tileHist: IntArray): FloatArray {
    val pixelCount = tileHist.sum()
    val map = FloatArray(CLAHE_BINS)
    if (pixelCount == 0) {
        // An empty tile maps each bin to itself.
        for (b in map.indices) map[b] = b.toFloat()
        return map
    }
    // The clip is 2*pixelCount/256, but never below 1. For example, 512 pixels give a clip of 4.
    val clip = maxOf(1f, CLAHE_CLIP_LIMIT * pixelCount / CLAHE_BINS)
    val clipped = FloatArray(CLAHE_BINS)
    var excess = 0f
    for (b in 0 until CLAHE_BINS) {
        val h = tileHist[b].toFloat()
        if (h > clip) {
            excess += h - clip
            clipped[b] = clip
        } else {
            clipped[b] = h
        }
    }
    // The clipped excess is spread evenly over all bins, so cumulative ends at pixelCount and
    // map[255] equals 255.
    val redistribute = excess / CLAHE_BINS
    var cumulative = 0f
    for (b in 0 until CLAHE_BINS) {
        cumulative += clipped[b] + redistribute
        map[b] = (cumulative / pixelCount * 255f).coerceIn(0f, 255f)
    }
    return map
}
