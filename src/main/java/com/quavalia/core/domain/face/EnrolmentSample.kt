package com.quavalia.core.domain.face

/** What [finishEnrolment] needs from one kept enrolment frame. */
data class EnrolmentSample(
    val yawDegrees: Float,
    val pitchDegrees: Float,
    val laplacian: Float,
    val motion: Float,
    val planarResidual: Float,
    val rigidResidual: Float,
    val regionsPresent: Set<FaceRegion>,
)
