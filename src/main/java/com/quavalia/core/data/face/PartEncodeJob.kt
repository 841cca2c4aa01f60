/*
 * Holds one region's encode request: token, measurement, region and generation, compared by value.
 */
package com.quavalia.core.data.face

import com.quavalia.core.domain.face.FaceRegion

internal data class PartEncodeJob(
    val token: Int,
    val measurement: FaceMeasurement,
    val region: FaceRegion,
    val generation: Int,
)
