package com.quavalia.core.domain.face

/**
 * One region's score; MatchCandidate carries a list of these.
 */
data class PartObservation(
    val region: FaceRegion,
    /** Cosine similarity observed for this region. */
    val cosine: Double,
)
