package com.quavalia.core.domain.face

private const val MIN_KEPT_FRAMES = 8

/**
 * Decide whether a captured sweep constitutes a verified identity.
 *
 * Checks run in order: too few frames before anything else, then the screen check, then 3D depth,
 * then the required face regions, and only then avatar selection — which picks no candidate when
 * no frame faced forward at all.
 */
fun finishEnrolment(samples: List<EnrolmentSample>, spoofDetected: Boolean): EnrolmentFinish {
    if (samples.size < MIN_KEPT_FRAMES) {
        return EnrolmentFinish.Failed(EnrolmentFailure.NotEnoughFrames)
    }
    if (spoofDetected) {
        return EnrolmentFinish.Failed(EnrolmentFailure.ScreenDetected)
    }
    // reduce throws on an empty list; the frame-count check above keeps at least eight samples
    // here. Strict > keeps the earliest sample among equal motion.
    val deepest = samples.reduce { a, b -> if (b.motion > a.motion) b else a }
    if (!isDeep(deepest.motion, deepest.planarResidual, deepest.rigidResidual)) {
        return EnrolmentFinish.Failed(EnrolmentFailure.FlatImage)
    }
    // Each required region must appear in at least one sample.
    val regions = REQUIRED_REGIONS.all { region -> samples.any { region in it.regionsPresent } }
    if (!regions) {
        return EnrolmentFinish.Failed(EnrolmentFailure.EyesOrMouthMissing)
    }
    val candidates = samples.map { AvatarCandidate(it.yawDegrees, it.pitchDegrees, it.laplacian) }
    val avatarIndex = selectAvatarIndex(candidates)
        ?: return EnrolmentFinish.Failed(EnrolmentFailure.NoForwardPortrait)
    return EnrolmentFinish.Ready(avatarIndex)
}
