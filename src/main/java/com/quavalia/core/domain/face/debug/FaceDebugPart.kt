package com.quavalia.core.domain.face.debug

/** One face region with its cosine score. */
data class FaceDebugPart(
    val region: String,
    val cosine: Double,
)
