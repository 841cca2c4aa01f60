package com.quavalia.core.domain.face

/**
 * Whether a frame is worth keeping as enrolment material: exactly one face, eyes far enough
 * apart, sharp enough, and not too clipped.
 */
fun shouldKeepFrame(
    faceCount: Int,
    interEyePx: Float,
    laplacian: Float,
    clippedFraction: Float,
): Boolean =
    faceCount == 1 &&
        interEyePx >= 48f &&
        laplacian >= 40f &&
        clippedFraction < 0.15f

/**
 * Pick the enrolment-index of the best avatar frame: the forward-most portrait within
 * 15 degrees on yaw and pitch, sharpest wins among ties.
 */
fun selectAvatarIndex(candidates: List<AvatarCandidate>): Int? =
    candidates
        .withIndex()
        .filter {
            // Inclusive box, so the corner (15, 15) passes.
            kotlin.math.abs(it.value.yawDegrees) <= 15f &&
                kotlin.math.abs(it.value.pitchDegrees) <= 15f
        }
        .minWithOrNull(
            compareBy<IndexedValue<AvatarCandidate>> {
                // Distance from straight-on: yaw 9 and pitch 12 score 15, ranked behind yaw 10 and
                // pitch 0. Full ties keep the lowest index.
                kotlin.math.hypot(it.value.yawDegrees, it.value.pitchDegrees)
            }.thenByDescending { it.value.laplacian },
        )
        ?.index
