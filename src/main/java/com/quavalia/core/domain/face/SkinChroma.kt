/*
 * Detects painted or covered face parts by colour. skinChroma gives each face a robust skin
 * reference, and each part's chroma is taken relative to it for both the live and the enrolled
 * face. isPaintedRelative then flags a part whose offset moved beyond a tolerance. That tolerance
 * is built from the enrolment spread and from the light-dependent floor that paintToleranceFloor
 * supplies.
 */
package com.quavalia.core.domain.face

import kotlin.math.abs
import kotlin.math.max

/** A region's chroma may drift this many enrolment spreads before it counts as painted. */
private const val PAINT_SPREAD_FACTOR = 3f

/** Chromaticity tolerance below which no region is called painted. */
private const val PAINT_FLOOR = 0.03f

/** Dim light makes chroma noisier, so the floor widens below [DIM_LUX]. */
private const val DIM_PAINT_FLOOR = 0.05f

/**
 * Readings strictly below 50 lux use the dim floor; a NaN reading compares false and keeps the
 * normal floor.
 */
private const val DIM_LUX = 50f

/**
 * Skin chromaticity (r, g) of a face: the per-channel median of the parts' chromaticities, so one
 * odd part does not move it. Null when there are no parts.
 */
fun skinChroma(parts: List<Pair<Double, Double>>): Pair<Double, Double>? {
    if (parts.isEmpty()) return null
    return median(parts.map { it.first }) to median(parts.map { it.second })
}

/**
 * Whether a live part looks painted or covered: its chroma relative to the live skin differs from
 * the enrolled part's chroma relative to the enrolled skin by more than the tolerance on either
 * channel. The tolerance is [PAINT_SPREAD_FACTOR] enrolment spreads, never below [floor].
 */
fun isPaintedRelative(
    liveR: Float,
    liveG: Float,
    liveSkinR: Double,
    liveSkinG: Double,
    storedR: Float,
    storedG: Float,
    enrolledSkinR: Double,
    enrolledSkinG: Double,
    spreadR: Float,
    spreadG: Float,
    floor: Float,
): Boolean {
    // Comparing against each face's own skin cancels a colour cast shared by the whole face.
    val deltaR = (liveR - liveSkinR) - (storedR - enrolledSkinR)
    val deltaG = (liveG - liveSkinG) - (storedG - enrolledSkinG)
    val toleranceR = max(PAINT_SPREAD_FACTOR * spreadR, floor)
    val toleranceG = max(PAINT_SPREAD_FACTOR * spreadG, floor)
    // Example: live 0.40 against skin 0.38, and stored 0.35 against skin 0.36, give deltaR 0.03.
    // With spread 0.005 the tolerance is the 0.03 floor, and 0.03 is not above it, so red alone
    // does not flag the part.
    return abs(deltaR) > toleranceR || abs(deltaG) > toleranceG
}

/** The least paint tolerance at an ambient light level; an unknown (NaN) level counts as bright. */
fun paintToleranceFloor(ambientLux: Float): Float =
    if (ambientLux < DIM_LUX) DIM_PAINT_FLOOR else PAINT_FLOOR

/**
 * Needs at least one value; skinChroma returns early on an empty list before calling it.
 */
private fun median(values: List<Double>): Double {
    val sorted = values.sorted()
    val mid = sorted.size / 2
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
}
