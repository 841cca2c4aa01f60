package com.quavalia.core.domain.face

/** Similarity thresholds for the face and the parts, plus the margin between them. */
data class StrictnessThresholds(val faceThreshold: Double, val partThreshold: Double, val margin: Double)
