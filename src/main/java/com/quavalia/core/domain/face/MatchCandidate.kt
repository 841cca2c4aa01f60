package com.quavalia.core.domain.face

/**
 * One registered person as the scorer sees them.
 */
data class MatchCandidate(
    val employeeId: String,
    val parts: List<PartObservation>,
    /** Landmark-shape affinity. */
    val shapeCosine: Double,
    /** Whole-face cosine, or null when none is available. */
    val faceCosine: Double? = null,
)
