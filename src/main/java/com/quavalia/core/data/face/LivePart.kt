package com.quavalia.core.data.face

/** Descriptor, chroma and unclipped pixel count measured for one face region. */
class LivePart(
    val descriptor: FloatArray,
    val r: Float,
    val g: Float,
    val unclippedPixels: Int = 64,
)
