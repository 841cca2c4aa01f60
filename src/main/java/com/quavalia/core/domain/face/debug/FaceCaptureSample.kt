package com.quavalia.core.domain.face.debug

/**
 * One frame's capture-path context for the face-debug display. Descriptive
 * fields are nullable/defaulted so an unreported value is simply omitted.
 */
data class FaceCaptureSample(
    val camera: String = "unknown",
    val flashRequested: Boolean? = null,
    val flashApplied: Boolean? = null,
    val flashKind: String? = null,
    val ambientLux: Float? = null,
    val compensationEv: Float? = null,
    val compensationIndex: Int? = null,
    val compensationStepEv: Float? = null,
    // Sensor-side exposure readback; null when not reported.
    val exposureTimeNs: Long? = null,
    val sensitivityIso: Int? = null,
    val aeState: String? = null,
)
