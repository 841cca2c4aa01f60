package com.quavalia.core.data.face

/** A region's chroma, if any, and the number of unclipped pixels behind it. */
internal class RegionChromaResult(
    val chroma: Pair<Float, Float>?,
    val unclippedPixels: Int,
)
