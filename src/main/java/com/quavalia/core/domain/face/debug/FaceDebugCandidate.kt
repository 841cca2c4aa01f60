package com.quavalia.core.domain.face.debug

/**
 * Numbers for one enrolled candidate, for the face-debug display.
 *
 * @property score Composite score, or null when not available.
 * @property paintedRegions Labels of the crop regions that contributed.
 */
data class FaceDebugCandidate(
    val employeeId: String,
    val shapeCosine: Double,
    val score: Double?,
    val paintedRegions: List<String>,
    val parts: List<FaceDebugPart>,
    // Whole-face cosine; null when not available.
    val faceCosine: Double?,
)
