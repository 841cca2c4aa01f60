/*
 * FaceMeasurement holds one frame's face-analysis values as a data class. Its equals and hashCode
 * are written by hand so that every array property is compared and hashed by content. The
 * per-region descriptor map is handed to two private helpers, which walk FaceRegion entries in
 * declaration order so the map's iteration order never matters. Optional values default to NaN for
 * the lumas, 0 for expressionMotion, and empty arrays or maps for the rest.
 */
package com.quavalia.core.data.face

import android.graphics.RectF
import com.quavalia.core.domain.face.BoxPresence
import com.quavalia.core.domain.face.FaceRegion

/**
 * The result of analyzing one frame's face: the detection outcome plus the quality
 * measurements taken from it.
 */
data class FaceMeasurement(
    val presence: BoxPresence,
    val kept: Boolean,
    val yawDegrees: Float,
    val pitchDegrees: Float,
    /** Distance between the eye centers in pixels. */
    val interEyePx: Float,
    val laplacian: Float,
    val clippedFraction: Float,
    val faceLuma: Float = Float.NaN,
    val sceneLuma: Float = Float.NaN,
    val motion: Float,
    val planarResidual: Float,
    val rigidResidual: Float,
    val yawDeltaDegrees: Float,
    val areaGrowth: Float,
    val expressionMotion: Float = 0f,
    val regionsPresent: Set<FaceRegion>,
    val shape: FloatArray,
    /** Descriptor blocks kept separately per region. */
    val partDescriptors: Map<FaceRegion, FloatArray>,
    val regionChroma: Map<FaceRegion, Pair<Float, Float>>,
    val regionUnclippedPixels: Map<FaceRegion, Int> = emptyMap(),
    val faceBox: RectF?,
    val trackNormXy: FloatArray = FloatArray(0),
    val trackNormXyz: FloatArray = FloatArray(0),
    val eyeNormXy: FloatArray = FloatArray(0),
    val lipNormXy: FloatArray = FloatArray(0),
    val alignedShaded: IntArray = IntArray(0),
    val alignedRegionBounds: Map<FaceRegion, RegionCrop> = emptyMap(),
) {
    /**
     * Arrays are compared by content; faceLuma and sceneLuma by raw bits so that their
     * NaN defaults compare equal.
     */
    override fun equals(other: Any?): Boolean {
        // Same reference short-circuits, which also keeps an instance equal to itself even though
        // NaN would fail the plain float comparisons below.
        if (this === other) return true
        // A subclass or unrelated type is never equal; this check also smart-casts other so its
        // properties can be read.
        if (other !is FaceMeasurement) return false
        // Each property is matched against the one used in hashCode, so equal objects hash alike.
        // Plain Float properties use ==, while faceLuma and sceneLuma use raw bits so that two
        // default NaN values count as equal.
        return presence == other.presence && kept == other.kept &&
            yawDegrees == other.yawDegrees && pitchDegrees == other.pitchDegrees &&
            interEyePx == other.interEyePx && laplacian == other.laplacian &&
            clippedFraction == other.clippedFraction &&
            faceLuma.toRawBits() == other.faceLuma.toRawBits() &&
            sceneLuma.toRawBits() == other.sceneLuma.toRawBits() && motion == other.motion &&
            planarResidual == other.planarResidual &&
            rigidResidual == other.rigidResidual &&
            yawDeltaDegrees == other.yawDeltaDegrees &&
            areaGrowth == other.areaGrowth && expressionMotion == other.expressionMotion &&
            regionsPresent == other.regionsPresent &&
            shape.contentEquals(other.shape) &&
            descriptorsEqual(partDescriptors, other.partDescriptors) &&
            regionChroma == other.regionChroma &&
            regionUnclippedPixels == other.regionUnclippedPixels &&
            faceBox == other.faceBox && trackNormXy.contentEquals(other.trackNormXy) &&
            trackNormXyz.contentEquals(other.trackNormXyz) &&
            eyeNormXy.contentEquals(other.eyeNormXy) &&
            lipNormXy.contentEquals(other.lipNormXy) &&
            alignedShaded.contentEquals(other.alignedShaded) &&
            alignedRegionBounds == other.alignedRegionBounds
    }

    /**
     * Uses the usual 31-multiplier chain over every property that equals compares.
     */
    override fun hashCode(): Int {
        var result = presence.hashCode()
        result = 31 * result + kept.hashCode()
        result = 31 * result + yawDegrees.hashCode()
        result = 31 * result + pitchDegrees.hashCode()
        result = 31 * result + interEyePx.hashCode()
        result = 31 * result + laplacian.hashCode()
        result = 31 * result + clippedFraction.hashCode()
        // Float.hashCode is derived from the float's bits, so equal raw bits in equals give equal
        // hashes here.
        result = 31 * result + faceLuma.hashCode()
        result = 31 * result + sceneLuma.hashCode()
        result = 31 * result + motion.hashCode()
        result = 31 * result + planarResidual.hashCode()
        result = 31 * result + rigidResidual.hashCode()
        result = 31 * result + yawDeltaDegrees.hashCode()
        result = 31 * result + areaGrowth.hashCode()
        result = 31 * result + expressionMotion.hashCode()
        result = 31 * result + regionsPresent.hashCode()
        // contentHashCode is used in place of the array's identity hash to match contentEquals in
        // equals.
        result = 31 * result + shape.contentHashCode()
        result = 31 * result + descriptorHash(partDescriptors)
        result = 31 * result + regionChroma.hashCode()
        result = 31 * result + regionUnclippedPixels.hashCode()
        result = 31 * result + faceBox.hashCode()
        result = 31 * result + trackNormXy.contentHashCode()
        result = 31 * result + trackNormXyz.contentHashCode()
        result = 31 * result + eyeNormXy.contentHashCode()
        result = 31 * result + lipNormXy.contentHashCode()
        result = 31 * result + alignedShaded.contentHashCode()
        result = 31 * result + alignedRegionBounds.hashCode()
        return result
    }
}

/**
 * Content equality for the per-region descriptor map; `Map.equals` would compare the
 * `FloatArray` values by reference.
 */
private fun descriptorsEqual(
    left: Map<FaceRegion, FloatArray>,
    right: Map<FaceRegion, FloatArray>,
): Boolean {
    // With the sizes equal, the per-region walk below only has to find one mismatch. For example,
    // {A: [1,2]} against {B: [1,2]} passes this check but fails at A, where the right map has no
    // value.
    if (left.size != right.size) return false
    // Every key is a FaceRegion, so looping over all entries reaches every key in both maps.
    for (region in FaceRegion.entries) {
        val leftValue = left[region]
        val rightValue = right[region]
        // Values are non-null, so null here only means the region is absent, and a region absent
        // from both maps is a match.
        if (leftValue == null && rightValue == null) continue
        if (leftValue == null || rightValue == null) return false
        if (!leftValue.contentEquals(rightValue)) return false
    }
    return true
}

/**
 * Builds a hash that matches descriptorsEqual: only present regions are folded in, in enum order,
 * each with its key and the array's content hash. An empty map therefore hashes to 1.
 */
private fun descriptorHash(descriptors: Map<FaceRegion, FloatArray>): Int {
    var result = 1
    for (region in FaceRegion.entries) {
        // Skipping absent regions keeps maps that are equal under descriptorsEqual hashing the
        // same.
        val value = descriptors[region] ?: continue
        result = 31 * result + region.hashCode()
        result = 31 * result + value.contentHashCode()
    }
    return result
}
