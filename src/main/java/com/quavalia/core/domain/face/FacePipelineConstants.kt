package com.quavalia.core.domain.face

/**
 * Tunables of the face pipeline.
 */
object FacePipelineConstants {
    // ---- Shape matching ----
    /** Bounds of the minimum face-descriptor cosine. */
    const val FACE_THRESHOLD_MIN = 0.6
    /**
     * Keep each MIN at or below its MAX. DUPLICATE_FACE_THRESHOLD (0.85) sits above this upper
     * bound.
     */
    const val FACE_THRESHOLD_MAX = 0.8
    /** Bounds of the minimum part score. */
    const val PART_THRESHOLD_MIN = 0.5
    /**
     * The fixed 0.7 floor on the required-part harmonic mean in decideMatch equals this upper
     * bound.
     */
    const val PART_THRESHOLD_MAX = 0.7
    /** Acceptance requires the best candidate to beat the runner-up by at least this. */
    const val MARGIN_MIN = 0.03
    /**
     * The margin is a gap between mean part scores. Scores of 0.82 and 0.78 differ by 0.04, which
     * passes a 0.03 margin but fails 0.08.
     */
    const val MARGIN_MAX = 0.08

    // ---- Duplicate gate ----
    /** Minimum face-descriptor cosine for the duplicate gate to fire. */
    const val DUPLICATE_FACE_THRESHOLD = 0.85
    /** Minimum match score treating two faces as the same enrolled worker. */
    const val DUPLICATE_PART_THRESHOLD = 0.75

    // ---- Sufficiency gates ----
    /** Minimum interocular distance in pixels. */
    const val MIN_INTER_EYE_PX = 48f
    /** Minimum interocular distance in pixels for an enrolment capture. */
    const val ENROL_MIN_INTER_EYE_PX = 60f
    /** Minimum Laplacian variance (sharpness). */
    const val MIN_LAPLACIAN = 40f
    /** Minimum Laplacian variance (sharpness) for an enrolment capture. */
    const val ENROL_MIN_LAPLACIAN_VAR = 60f

    // ---- Photometric capture hygiene ----

    /** Face-ROI mean luma above this flags the capture as over-exposed. */
    const val ENROL_MAX_FACE_LUMA = 210f
    /** Face-ROI mean luma below this flags the capture as under-exposed. */
    const val ENROL_MIN_FACE_LUMA = 70f
    /** Maximum fraction of pixels at the white point. */
    const val MAX_CLIPPED_FRACTION = 0.15f
    /** Maximum fraction of pixels at the white point for an enrolment capture. */
    const val ENROL_MAX_CLIPPED_FRACTION = 0.15f
    /** Face-ROI mean luma the normaliser ([LUMA_NORMALISATION]) aims for. */
    const val TARGET_FACE_LUMA = 128f

    /**
     * The photometric normalisation enrolment and live frames share.
     */
    val LUMA_NORMALISATION = LumaNormalisation.Gamma

    // ---- Delivered avatar ----
    /** Long-side pixel budget of the delivered avatar. */
    const val AVATAR_LONG_SIDE_PX = 512
    /**
     * Maximum absolute head rotation in degrees (yaw/pitch) for the avatar capture.
     */
    const val AVATAR_MAX_ABS_DEGREES = 15f
    /** Margin around the face box (fraction of box size) for the crop. */
    const val AVATAR_BOX_MARGIN = 0.3f
    /** JPEG quality of the delivered avatar. */
    const val AVATAR_JPEG_QUALITY = 85

    // ---- Face-oval crop ----
    /** Horizontal radius of the face oval as a fraction of face width. */
    const val FACE_OVAL_RX_FRACTION = 0.46f
    /** Vertical radius of the face oval as a fraction of face height. */
    const val FACE_OVAL_RY_FRACTION = 0.5f
}
