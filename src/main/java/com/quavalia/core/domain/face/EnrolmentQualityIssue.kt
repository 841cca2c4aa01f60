/*
 * Grades an enrolment capture by lighting, face size and sharpness, and provides the median used
 * across the face code.
 */
package com.quavalia.core.domain.face

/** Imaging problem that makes an enrolment capture unusable. */
enum class EnrolmentQualityIssue { TooDark, TooBright, FaceTooSmall, Blurred }

/**
 * The first imaging problem of a capture, or null when lighting, eye distance and sharpness all
 * meet the enrolment bounds of [FacePipelineConstants]. Lighting is checked first, then face size,
 * then sharpness; a clipped fraction above the bound counts as too bright.
 */
fun enrolmentQualityIssue(
    faceLuma: Float,
    interEyePx: Float,
    laplacian: Float,
    clippedFraction: Float,
): EnrolmentQualityIssue? = when {
    // The comparisons are strict, so a value exactly on a bound passes.
    faceLuma < FacePipelineConstants.ENROL_MIN_FACE_LUMA -> EnrolmentQualityIssue.TooDark
    // Clipped highlights count as too bright even when the average luma is in range.
    faceLuma > FacePipelineConstants.ENROL_MAX_FACE_LUMA ||
        clippedFraction > FacePipelineConstants.ENROL_MAX_CLIPPED_FRACTION -> EnrolmentQualityIssue.TooBright
    interEyePx < FacePipelineConstants.ENROL_MIN_INTER_EYE_PX -> EnrolmentQualityIssue.FaceTooSmall
    laplacian < FacePipelineConstants.ENROL_MIN_LAPLACIAN_VAR -> EnrolmentQualityIssue.Blurred
    else -> null
}

/** Median of the values (mean of the two middle ones for an even count); NaN when empty. */
fun List<Float>.medianOf(): Float {
    if (isEmpty()) return Float.NaN
    // Sorts a copy, so the receiver is left unchanged.
    val sorted = sorted()
    val mid = sorted.size / 2
    // Example: 4, 1, 3, 2 sorts to 1, 2, 3, 4, mid is 2, and the median is (2 + 3) / 2 = 2.5.
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2f
}
