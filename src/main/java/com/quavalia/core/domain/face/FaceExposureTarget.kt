package com.quavalia.core.domain.face

/**
 * Where the face sits in the frame, with optional luma measurements used for exposure.
 */
data class FaceExposureTarget(
    /** Horizontal centre of the face, normalised. */
    val centerXNormalized: Float,
    /** Vertical centre of the face, normalised. */
    val centerYNormalized: Float,
    /** Relative face size. */
    val size: Float,
    /** Mean face brightness; `NaN` when not measured. */
    val faceLuma: Float = Float.NaN,
    /** Mean scene brightness; `NaN` when not measured. */
    val sceneLuma: Float = Float.NaN,
    /** Fraction of clipped luma; `NaN` when not measured. */
    val clippedFraction: Float = Float.NaN,
)
