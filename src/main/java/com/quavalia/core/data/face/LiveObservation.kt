package com.quavalia.core.data.face

import com.quavalia.core.domain.face.FaceRegion

/**
 * What one frame tells us about a face: the measured shape, the regions present,
 * each region's own data, and the optional face descriptor, skin chroma and
 * ambient light level.
 */
class LiveObservation(
    val shape: FloatArray,
    val regions: Set<FaceRegion>,
    val parts: Map<FaceRegion, LivePart>,
    val faceDescriptor: FloatArray? = null,
    val skinChroma: Pair<Double, Double>? = null,
    val ambientLux: Float = Float.NaN,
)
