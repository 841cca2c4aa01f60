package com.quavalia.core.domain.face

/** Bilateral optional region pairs; a pair seen on only one side is left out of scoring. */
private val bilateralOptionalRegions: List<Pair<FaceRegion, FaceRegion>> = listOf(
    FaceRegion.LeftBrow to FaceRegion.RightBrow,
    FaceRegion.LeftCheek to FaceRegion.RightCheek,
)

/**
 * Decide whether [liveRegions] matches exactly one enrolled candidate.
 */
fun decideMatch(
    liveRegions: Set<FaceRegion>,
    candidates: List<MatchCandidate>,
    strictness: Double,
): MatchDecision {
    // This check comes before any candidate is looked at, so a covered face gives FaceTooCovered
    // even when the candidate list is empty.
    if (!liveRegions.containsAll(REQUIRED_REGIONS)) return MatchDecision.FaceTooCovered
    val thresholds = strictnessThresholds(strictness)

    val ranked = candidates.mapNotNull { candidate ->
        val score = rankableScore(liveRegions, candidate) ?: return@mapNotNull null
        // The harmonic mean lets one weak part pull the result down. For cosines 0.9, 0.9 and 0.5
        // it is 3 / (1.111 + 1.111 + 2.0) ≈ 0.711, while the plain mean is 0.767.
        val harmonic = requiredPartHarmonic(candidate.parts)
        // The harmonic mean of the required parts must reach 0.7, allowing for rounding.
        val partsOk = harmonic != null &&
            harmonic + 1e-9 >= 0.7
        // A candidate with no face cosine is never accepted.
        val faceOk = candidate.faceCosine != null &&
            candidate.faceCosine >= thresholds.faceThreshold
        if (!partsOk || !faceOk) return@mapNotNull null
        RankedMatch(candidate.employeeId, score)
    }.sortedByDescending { it.score }

    val best = ranked.firstOrNull() ?: return MatchDecision.NotRecognized
    val runnerUp = ranked.getOrNull(1)
    // The runner-up is the second candidate that passed every gate. If only one candidate passed,
    // no margin is needed.
    val marginOk = runnerUp == null || (best.score - runnerUp.score) >= thresholds.margin
    // The part threshold is checked against the best candidate's score only.
    if (best.score < thresholds.partThreshold || !marginOk) return MatchDecision.NotRecognized
    return MatchDecision.Accepted(best.employeeId)
}

/**
 * The comparable score for one candidate — used by the duplicate gate so it
 * agrees with the matcher — or null when the candidate isn't rankable.
 */
fun matchScore(liveRegions: Set<FaceRegion>, candidate: MatchCandidate): Double? {
    return rankableScore(liveRegions, candidate)
}

/**
 * The employee whose face this is, if it is already enrolled for someone else.
 */
fun findDuplicate(
    liveRegions: Set<FaceRegion>,
    candidates: List<MatchCandidate>,
): String? {
    // These thresholds are fixed and do not depend on strictness. If several candidates pass, the
    // highest score wins, and maxByOrNull keeps the first of any tie.
    return candidates
        .filter { it.faceCosine != null && it.faceCosine >= FacePipelineConstants.DUPLICATE_FACE_THRESHOLD }
        .mapNotNull { candidate ->
            matchScore(liveRegions, candidate)
                ?.takeIf { it >= FacePipelineConstants.DUPLICATE_PART_THRESHOLD }
                ?.let { candidate.employeeId to it }
        }
        .maxByOrNull { it.second }
        ?.first
}

/** Harmonic mean of the required parts, or null when any is missing or not positive. */
fun requiredPartHarmonic(parts: List<PartObservation>): Double? {
    val byRegion = parts.associate { it.region to it.cosine }
    var reciprocalSum = 0.0
    for (region in REQUIRED_REGIONS) {
        val cosine = byRegion[region]
        // A zero or negative cosine would break the reciprocal sum, so it rejects the whole set.
        if (cosine == null || cosine <= 0.0) return null
        reciprocalSum += 1.0 / cosine
    }
    // For example, with cosines 0.8, 0.8 and 0.4 this gives 3 / (1.25 + 1.25 + 2.5) = 0.6.
    return REQUIRED_REGIONS.size / reciprocalSum
}

/**
 * A candidate is rankable when its shape matches well and every required part
 * is both observed live and present in its template. The score is the mean
 * part cosine over the parts shared with the live observation, leaving out
 * bilateral optional pairs seen on only one side.
 */
private fun rankableScore(liveRegions: Set<FaceRegion>, candidate: MatchCandidate): Double? {
    // The shape gate is fixed at 0.9 and does not depend on strictness.
    if (candidate.shapeCosine < 0.9) return null
    val templateParts = candidate.parts.associate { it.region to it.cosine }
    val shared = templateParts.keys.intersect(liveRegions)
    if (!shared.containsAll(REQUIRED_REGIONS)) return null
    // A bilateral part seen on one side only is excluded together with its
    // counterpart, so the scored set stays symmetric.
    val scoredRegions = withoutOneSidedOptionalRegions(shared)
    // The scored set always keeps the required regions, so it is never empty. getValue cannot fail
    // because every shared region is a template key.
    return scoredRegions.map { templateParts.getValue(it) }.average()
}

/**
 * Drops from [shared] each bilateral optional pair of which only one member is
 * present. Which side is missing doesn't matter — both members leave the
 * scored set together.
 */
private fun withoutOneSidedOptionalRegions(shared: Set<FaceRegion>): Set<FaceRegion> {
    // If LeftBrow is present and RightBrow is missing, both are dropped. If both are present or
    // both are missing, nothing is dropped.
    val oneSided = bilateralOptionalRegions.flatMap { (left, right) ->
        if (shared.contains(left) != shared.contains(right)) setOf(left, right) else emptySet()
    }.toSet()
    return shared - oneSided
}
