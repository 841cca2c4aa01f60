package com.quavalia.core.domain.face

/** Head pose and sharpness of one kept frame, as weighed by [selectAvatarIndex]. */
data class AvatarCandidate(val yawDegrees: Float, val pitchDegrees: Float, val laplacian: Float)
