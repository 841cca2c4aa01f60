package com.quavalia.core.data.face

import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.PartObservation

/** Why one stored employee scored as it did against a live face, for the logs and debug files. */
data class ExplainedCandidate(
    val employeeId: String,
    val shapeCosine: Double,
    val score: Double?,
    val paintedRegions: List<FaceRegion>,
    val parts: List<PartObservation>,
    val faceCosine: Double?,
)
