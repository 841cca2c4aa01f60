package com.quavalia.core.domain.face.debug

/**
 * One stored recognition look: its measurements, the thresholds in use, the decision
 * and the ranked candidates.
 */
data class FaceDebugLook(
    val outcome: String,
    val frames: Int,
    val measureMs: Long,
    val encodeMs: Long,
    val moire: Float?,
    val yawDegrees: Float,
    val pitchDegrees: Float,
    val expression: Float,
    val motion: Float,
    val rigidResidual: Float,
    val planarResidual: Float,
    val laplacian: Float,
    val clippedFraction: Float,
    val interEyePx: Float,
    val strictness: Double,
    val partThreshold: Double,
    val faceThreshold: Double,
    val margin: Double,
    val gallerySize: Int,
    val decision: String,
    val candidates: List<FaceDebugCandidate>,
    val employeeNumber: Int?,
    val frameJpeg: ByteArray?,
    val shadedJpeg: ByteArray?,
    val capture: FaceDebugCapture? = null,
    /** Anti-spoof P(real), or null when unmeasured. */
    val antiSpoofReal: Float? = null,
    /** Per-inference P(real) values behind [antiSpoofReal], or empty. */
    val antiSpoofFrames: List<Float> = emptyList(),
    /** Maximum moire fraction across the measured frames, or null. */
    val moireMax: Float? = null,
    /** Whether the anti-spoof lock was latched. */
    val spoofLocked: Boolean = false,
)
