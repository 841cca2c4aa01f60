package com.quavalia.core.domain.face.debug

/** Camera + exposure state of a face capture. */
data class FaceDebugCapture(
    val camera: String,
    val flashRequested: Boolean? = null,
    val flashApplied: Boolean? = null,
    val flashKind: String? = null,
    val ambientLux: Float? = null,
    val compensationEv: Float? = null,
    val compensationIndex: Int? = null,
    val compensationStepEv: Float? = null,
    val exposureTimeNs: Long? = null,
    val sensitivityIso: Int? = null,
    val aeState: String? = null,
    val meteringX: Float? = null,
    val meteringY: Float? = null,
    val meteringSize: Float? = null,
    val analysisWidth: Int? = null,
    val analysisHeight: Int? = null,
)
