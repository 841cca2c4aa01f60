package com.quavalia.core.domain.face

/** Similarity thresholds for the face and the parts, plus the margin between them. */
data class StrictnessThresholds(val faceThreshold: Double, val partThreshold: Double, val margin: Double)

/**
 * Thresholds for a strictness setting in [0, 1]: each rises linearly from its MIN bound at 0 to
 * its MAX bound at 1 in [FacePipelineConstants]. Values outside the range are clamped.
 */
fun strictnessThresholds(strictness: Double): StrictnessThresholds {
    val s = strictness.coerceIn(0.0, 1.0)
    return StrictnessThresholds(
        faceThreshold = lerp(FacePipelineConstants.FACE_THRESHOLD_MIN, FacePipelineConstants.FACE_THRESHOLD_MAX, s),
        partThreshold = lerp(FacePipelineConstants.PART_THRESHOLD_MIN, FacePipelineConstants.PART_THRESHOLD_MAX, s),
        margin = lerp(FacePipelineConstants.MARGIN_MIN, FacePipelineConstants.MARGIN_MAX, s),
    )
}

// Weighted this way, t = 0 and t = 1 give the bounds exactly.
private fun lerp(min: Double, max: Double, t: Double): Double = min * (1 - t) + max * t
