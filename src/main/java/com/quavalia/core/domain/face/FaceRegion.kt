package com.quavalia.core.domain.face

/**
 * The set of face regions templates are kept for. Changing this set changes
 * the template format.
 */
enum class FaceRegion { LeftEye, RightEye, LeftBrow, RightBrow, Nose, LeftCheek, RightCheek, Forehead, Mouth }

/** Regions that must be visible live and present in the candidate. */
val REQUIRED_REGIONS: Set<FaceRegion> = setOf(FaceRegion.LeftEye, FaceRegion.RightEye, FaceRegion.Mouth)
