package com.quavalia.core.data.face

import android.graphics.Bitmap

/**
 * A face image kept for later use, with its measurement and the token of its encode request.
 */
class KeptFace(
    val bitmap: Bitmap,
    val measurement: FaceMeasurement,
    val encodeToken: Int = nextEncodeToken.incrementAndGet(),
)
