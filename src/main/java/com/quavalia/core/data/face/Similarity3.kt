package com.quavalia.core.data.face

/** A 3-D similarity transform: scale, rotation and translation. */
internal class Similarity3(
    val scale: Double,
    val rotation: Array<DoubleArray>,
    val translation: DoubleArray,
)
