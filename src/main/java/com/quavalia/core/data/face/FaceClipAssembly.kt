/*
 * Turns a list of kept face frames into per-region part descriptors, live observations, enrolled
 * template packs and match decisions. Every step picks its source frame per region through
 * selectRegionIndex, so the same frame index links scheduling, encoding and reading descriptors.
 * scheduleChosen queues part encodes on FaceModels keyed by each frame's encodeToken, and
 * encodeChosen later awaits them or re-measures the bitmap. liveObservation and buildEnrolledPack
 * gather descriptors and chroma into the shapes compared by matchCandidates, explainCandidates and
 * decideObservedMatch. In those three, a region that looks painted against the pack's skin is left
 * out of the comparison.
 */
package com.quavalia.core.data.face

import com.quavalia.core.domain.face.BoxPresence
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.MatchCandidate
import com.quavalia.core.domain.face.MatchDecision
import com.quavalia.core.domain.face.PartObservation
import com.quavalia.core.domain.face.RegionTemplate
import com.quavalia.core.domain.face.REQUIRED_REGIONS
import com.quavalia.core.domain.face.decideMatch
import com.quavalia.core.domain.face.findDuplicate
import com.quavalia.core.domain.face.isPaintedRelative
import com.quavalia.core.domain.face.matchScore
import com.quavalia.core.domain.face.paintToleranceFloor
import com.quavalia.core.domain.face.skinChroma
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

internal val nextEncodeToken = AtomicInteger()

/** Exposure target for exactly one detected face box, or null otherwise. */
fun exposureOf(measurement: FaceMeasurement, imageWidth: Int, imageHeight: Int): FaceExposureTarget? {
    if (measurement.presence != BoxPresence.One) return null
    // A null box is possible even when presence is One, and it also yields null.
    val box = measurement.faceBox ?: return null
    return exposureTarget(
        measurement,
        box.centerX(),
        box.centerY(),
        box.width(),
        box.height(),
        imageWidth,
        imageHeight,
    )
}

// Normalises the box centre and size to the image; null for an empty image.
internal fun exposureTarget(
    m: FaceMeasurement,
    cx: Float,
    cy: Float,
    boxW: Float,
    boxH: Float,
    width: Int,
    height: Int,
): FaceExposureTarget? {
    if (width <= 0 || height <= 0) return null
    // Size is the larger of the box's width and height as fractions of the image. A 200x100 box in
    // a 1000x500 image gives 0.2 and 0.2, so 0.2. A 20x10 box in a 1000x1000 image gives 0.02,
    // which is clamped up to 0.05. abs keeps a negative width or height from going below the
    // floor.
    return FaceExposureTarget(
        centerXNormalized = (cx / width).coerceIn(0f, 1f),
        centerYNormalized = (cy / height).coerceIn(0f, 1f),
        size = (maxOf(abs(boxW) / width, abs(boxH) / height)).coerceIn(0.05f, 1f),
        faceLuma = m.faceLuma,
        sceneLuma = m.sceneLuma,
        clippedFraction = m.clippedFraction,
    )
}

/**
 * Picks the frame with the smallest head turn, hypot(yaw, pitch), and breaks ties by higher
 * laplacian. Yaw 3 and pitch 4 give 5, which beats yaw 6 and pitch 0 at 6. Returns null for an
 * empty list.
 */
fun selectFrontalIndex(frames: List<KeptFace>): Int? =
    frames.withIndex()
        .minWithOrNull(compareBy<IndexedValue<KeptFace>> { hypot(it.value.measurement.yawDegrees.toDouble(), it.value.measurement.pitchDegrees.toDouble()).toFloat() }.thenByDescending { it.value.measurement.laplacian })
        ?.index

fun selectRegionIndex(frames: List<KeptFace>, region: FaceRegion): Int? {
    // Only frames that report the region are considered. The IndexedValue keeps each frame's
    // position in the full list, so the result indexes frames and not this filtered list.
    val candidates = frames.withIndex().filter { region in it.value.measurement.regionsPresent }
    return when (region) {
        // The left cheek takes the most negative yaw, with ties going to the sharper frame.
        FaceRegion.LeftCheek -> candidates.minWithOrNull(compareBy<IndexedValue<KeptFace>> { it.value.measurement.yawDegrees }.thenByDescending { it.value.measurement.laplacian })?.index
        // The right cheek takes the largest yaw. Under maxWith, thenBy laplacian also lets the
        // sharper frame win ties.
        FaceRegion.RightCheek -> candidates.maxWithOrNull(compareBy<IndexedValue<KeptFace>> { it.value.measurement.yawDegrees }.thenBy { it.value.measurement.laplacian })?.index
        else ->
            candidates
                .minWithOrNull(compareBy<IndexedValue<KeptFace>> { hypot(it.value.measurement.yawDegrees.toDouble(), it.value.measurement.pitchDegrees.toDouble()).toFloat() }.thenByDescending { it.value.measurement.laplacian })
                ?.index
    }
}

fun scheduleChosen(
    models: FaceModels,
    frames: List<KeptFace>,
) {
    // A frame chosen for several regions adds one token and region pair per region, so one token
    // can appear more than once.
    val wantedTokens = mutableSetOf<Pair<Int, FaceRegion>>()
    val jobs = mutableListOf<Triple<Int, FaceMeasurement, FaceRegion>>()
    FaceRegion.entries.forEach { region ->
        val i = selectRegionIndex(frames, region) ?: return@forEach
        val kept = frames[i]
        // A region is queued only when the stored measurement can be encoded and has aligned
        // bounds for it. Otherwise encodeChosen covers it by awaiting or by a full re-measure.
        if (models.canEncodeStored(kept.measurement) && kept.measurement.alignedRegionBounds.containsKey(region)) {
            wantedTokens.add(kept.encodeToken to region)
            jobs.add(Triple(kept.encodeToken, kept.measurement, region))
        }
    }
    // The queue keeps only the current chosen set.
    models.retainPartEncodes(wantedTokens)
    // Jobs are enqueued only after the retain call with the complete wanted set.
    jobs.forEach { (token, kept, region) -> models.enqueuePartEncode(token, kept, region) }
}

fun encodeChosen(
    models: FaceModels,
    frames: List<KeptFace>,
    indexes: Set<Int>,
): Map<Int, FaceMeasurement> {
    // Maps each requested index to the regions for which that frame is the selected one. Selection
    // runs again here, so frames must match the list given to scheduleChosen for the tokens to
    // line up.
    val fallback = mutableMapOf<Int, MutableSet<FaceRegion>>()
    FaceRegion.entries.forEach { region ->
        val i = selectRegionIndex(frames, region) ?: return@forEach
        if (i in indexes) fallback.getOrPut(i) { mutableSetOf() }.add(region)
    }
    return indexes.associateWith { index ->
        val kept = frames[index]
        // Despite the name, these are the regions this frame was chosen for.
        val missing = fallback[index].orEmpty()
        when {
            // A requested frame that serves no region is returned unchanged.
            missing.isEmpty() -> kept.measurement
            // partDescriptors is replaced by whatever awaitPartDescriptors returns for the served
            // regions.
            models.canEncodeStored(kept.measurement) ->
                kept.measurement.copy(
                    partDescriptors = models.awaitPartDescriptors(kept.encodeToken, kept.measurement, missing),
                )
            else -> models.measure(kept.bitmap, null, true)
        }
    }
}

/** Build a live observation FROM THE CHOSEN PART DESCRIPTORS of encoded. */
fun liveObservation(
    frames: List<KeptFace>,
    encoded: Map<Int, FaceMeasurement>,
    shapeIndex: Int,
    faceDescriptor: FloatArray? = null,
    ambientLux: Float = Float.NaN,
): LiveObservation? {
    // The shape vector comes from the shapeIndex frame, and a missing or empty shape gives no
    // observation.
    val shape = frames.getOrNull(shapeIndex)?.measurement?.shape ?: return null
    if (shape.isEmpty()) return null
    val parts = mutableMapOf<FaceRegion, LivePart>()
    FaceRegion.entries.forEach { region ->
        val i = selectRegionIndex(frames, region) ?: return@forEach
        // encoded is keyed by frame index, the same index that selectRegionIndex returns.
        val kept = encoded[i] ?: return@forEach
        val d = kept.partDescriptors[region] ?: return@forEach
        if (d.isEmpty()) return@forEach
        // Chroma from the encoded measurement wins over the kept frame's, and a region with
        // neither is dropped entirely.
        val chroma = kept.regionChroma[region] ?: frames[i].measurement.regionChroma[region] ?: return@forEach
        // A missing unclipped count defaults to 64, exactly the trust threshold, so such parts
        // count as trustworthy.
        val unclipped = kept.regionUnclippedPixels[region] ?: frames[i].measurement.regionUnclippedPixels[region] ?: 64
        parts[region] = LivePart(d, chroma.first, chroma.second, unclipped)
    }
    // Only parts with at least 64 unclipped pixels feed the live skin chroma.
    val trustworthy = parts.values.filter { it.unclippedPixels >= 64 }
    val skin =
        skinChroma(
            trustworthy.map {
                it.r.toDouble() to it.g.toDouble()
            },
        )
    return LiveObservation(shape, parts.keys, parts, faceDescriptor, skin, ambientLux)
}

/** One candidate per enrolled pack of matching shape size, from shape and per-part cosines. */
fun matchCandidates(
    live: LiveObservation,
    packs: Map<String, FaceTemplatePack>,
): List<MatchCandidate> =
    packs.mapNotNull { (id, pack) ->
        if (pack.shape.size != live.shape.size) return@mapNotNull null
        // Packs whose shape length differs from the live shape were already skipped.
        val shapeCos = cosine(live.shape, pack.shape)
        val packSkin = packSkinChroma(pack)
        val observations =
            live.parts.mapNotNull { (region, part) ->
                val stored = pack.regions[region] ?: return@mapNotNull null
                // Parts whose descriptor size differs, and painted parts, add no observation, so
                // matchScore and decideMatch never see them.
                if (part.descriptor.size != stored.descriptor.size) return@mapNotNull null
                if (isRegionPainted(live, part, packSkin, stored)) return@mapNotNull null
                PartObservation(region, cosine(part.descriptor, stored.descriptor))
            }
        // Whole-face cosine is present only when BOTH sides have a descriptor and
        // share a dim; otherwise it is null.
        MatchCandidate(
            id,
            observations,
            shapeCos,
            wholeFaceCosine(live.faceDescriptor, pack.faceDescriptor),
        )
    }

/** Whole-face cosine, or null when either side is absent or the dims disagree. */
internal fun wholeFaceCosine(
    live: FloatArray?,
    stored: FloatArray?,
): Double? =
    if (live != null && stored != null && live.isNotEmpty() && live.size == stored.size) {
        cosine(live, stored)
    } else {
        null
    }

/**
 * Runs the same comparison as matchCandidates but keeps painted regions and a score for each pack.
 * It returns at most five packs by descending score, with null scores sorted last through
 * NEGATIVE_INFINITY.
 */
fun explainCandidates(
    live: LiveObservation,
    packs: Map<String, FaceTemplatePack>,
): List<ExplainedCandidate> =
    packs.mapNotNull { (id, pack) ->
        if (pack.shape.size != live.shape.size) return@mapNotNull null
        val shapeCos = cosine(live.shape, pack.shape)
        val packSkin = packSkinChroma(pack)
        val painted = mutableListOf<FaceRegion>()
        val observations =
            live.parts.mapNotNull { (region, part) ->
                val stored = pack.regions[region] ?: return@mapNotNull null
                if (part.descriptor.size != stored.descriptor.size) return@mapNotNull null
                if (isRegionPainted(live, part, packSkin, stored)) {
                    painted.add(region)
                    null
                } else {
                    PartObservation(region, cosine(part.descriptor, stored.descriptor))
                }
            }
        val whole = wholeFaceCosine(live.faceDescriptor, pack.faceDescriptor)
        val candidate = MatchCandidate(id, observations, shapeCos, whole)
        ExplainedCandidate(
            employeeId = id,
            shapeCosine = shapeCos,
            score = matchScore(live.regions, candidate),
            paintedRegions = painted,
            parts = observations,
            faceCosine = whole,
        )
    }.sortedByDescending { it.score ?: Double.NEGATIVE_INFINITY }.take(5)

/**
 * The decide chain end to end:
 *  - all required regions observed AND every enrolled pack lacks a required
 *    region or finds it painted => FaceTooCovered;
 *  - otherwise decideMatch's regular semantics.
 */
fun decideObservedMatch(
    live: LiveObservation,
    packs: Map<String, FaceTemplatePack>,
    strictness: Double,
): MatchDecision =
    if (live.regions.containsAll(REQUIRED_REGIONS) &&
        packs.isNotEmpty() &&
        packs.values.all { pack -> missesRequiredAfterPaint(live, pack) }
    ) {
        // Reached only when the live face shows every required region, at least one pack exists,
        // and every pack either lacks a required region or finds it painted. With no packs,
        // decideMatch gets an empty candidate list.
        MatchDecision.FaceTooCovered
    } else {
        decideMatch(live.regions, matchCandidates(live, packs), strictness)
    }

/** The employee whose enrolled pack duplicates the live face, if any. */
fun findDuplicateEmployee(
    live: LiveObservation,
    packs: Map<String, FaceTemplatePack>,
): String? = findDuplicate(live.regions, matchCandidates(live, packs))

/** The enrolled set minus the employee being re-enrolled. */
fun otherEmployeePacks(
    packs: Map<String, FaceTemplatePack>,
    employeeId: String,
): Map<String, FaceTemplatePack> = packs.filterKeys { it != employeeId }

// True when the pack lacks a required region or the live one looks painted against it.
private fun missesRequiredAfterPaint(
    live: LiveObservation,
    pack: FaceTemplatePack,
): Boolean {
    val packSkin = packSkinChroma(pack)
    for (region in REQUIRED_REGIONS) {
        // A pack without a stored required region counts as covered immediately.
        val stored = pack.regions[region] ?: return true
        // A required region absent from the live parts is skipped, not treated as covered.
        val part = live.parts[region] ?: continue
        if (isRegionPainted(live, part, packSkin, stored)) return true
    }
    return false
}

/**
 * Skin reference of the pack is built from the mean chroma of all its stored regions.
 */
private fun packSkinChroma(pack: FaceTemplatePack): Pair<Double, Double>? =
    skinChroma(pack.regions.values.map { it.meanR.toDouble() to it.meanG.toDouble() })

private fun isRegionPainted(
    live: LiveObservation,
    part: LivePart,
    packSkin: Pair<Double, Double>?,
    stored: RegionTemplate,
): Boolean {
    // Parts under 64 unclipped pixels are never called painted, and neither is a part when either
    // skin reference is null. The test is relative: the part's chroma against live skin is
    // compared with the stored chroma against enrolled skin. That comparison uses the stored
    // spreads and a tolerance floor taken from ambient lux.
    if (part.unclippedPixels < 64) return false
    val liveSkin = live.skinChroma ?: return false
    val enrolledSkin = packSkin ?: return false
    return isPaintedRelative(
        part.r,
        part.g,
        liveSkin.first,
        liveSkin.second,
        stored.meanR,
        stored.meanG,
        enrolledSkin.first,
        enrolledSkin.second,
        stored.spreadR,
        stored.spreadG,
        paintToleranceFloor(live.ambientLux),
    )
}

/** The enrolled pack from the CHOSEN avatar frame and its encoded descriptors. */
fun buildEnrolledPack(
    frames: List<KeptFace>,
    encoded: Map<Int, FaceMeasurement>,
    avatarIndex: Int,
    depthCheckPassed: Boolean,
    faceDescriptor: FloatArray? = null,
): FaceTemplatePack? {
    // The shape comes from the avatar frame, while region descriptors come from each region's
    // selected frame.
    val shape = frames.getOrNull(avatarIndex)?.measurement?.shape ?: return null
    if (shape.isEmpty()) return null
    val regions = mutableMapOf<FaceRegion, RegionTemplate>()
    FaceRegion.entries.forEach { region ->
        val i = selectRegionIndex(frames, region) ?: return@forEach
        val kept = encoded[i] ?: return@forEach
        val d = kept.partDescriptors[region] ?: return@forEach
        if (d.isEmpty()) return@forEach
        val chroma = kept.regionChroma[region] ?: frames[i].measurement.regionChroma[region] ?: return@forEach
        // The spread is taken over every frame that has the region, not only the selected one.
        val (spreadR, spreadG) = chromaSpreadOf(frames.map { it.measurement }, region)
        regions[region] = RegionTemplate(d, chroma.first, chroma.second, spreadR, spreadG)
    }
    return FaceTemplatePack(shape, regions, depthCheckPassed = depthCheckPassed, faceDescriptor = faceDescriptor)
}

fun cosine(
    left: FloatArray,
    right: FloatArray,
): Double {
    // Returns the plain dot product, which equals the cosine only for unit-length vectors.
    // Mismatched or empty arrays give 0.0. For example, [1,0] against [0.6,0.8] gives 0.6.
    if (left.size != right.size || left.isEmpty()) return 0.0
    var s = 0.0
    for (i in left.indices) s += left[i] * right[i].toDouble()
    return s
}

fun chromaSpreadOf(
    measurements: List<FaceMeasurement>,
    region: FaceRegion,
): Pair<Float, Float> {
    // Uses frames that report the region and carry its chroma, and zero or one such frame gives no
    // spread.
    val chromas = measurements.filter { region in it.regionsPresent }.mapNotNull { it.regionChroma[region] }
    if (chromas.size <= 1) return 0f to 0f
    return sampleStdDev(chromas.map { it.first }) to sampleStdDev(chromas.map { it.second })
}

private fun sampleStdDev(values: List<Float>): Float {
    if (values.size <= 1) return 0f
    val mean = values.sum() / values.size
    var sq = 0.0
    values.forEach { sq += ((it - mean) * (it - mean)).toDouble() }
    // Sample standard deviation with n−1. Values 1 and 3 give a mean of 2, a squared sum of 2, and
    // sqrt(2/1) ≈ 1.414.
    return sqrt(sq / (values.size - 1)).toFloat()
}
