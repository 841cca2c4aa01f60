package com.quavalia.core.domain.face

/**
 * The enrolled pack. All cosines are like-for-like, never mixed.
 */
data class FaceTemplatePack(
    val shape: FloatArray,
    val regions: Map<FaceRegion, RegionTemplate>,
    val depthCheckPassed: Boolean,
    val faceDescriptor: FloatArray? = null,
) {
    /**
     * The arrays are compared by content, because the default data-class equality compares array
     * references.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is FaceTemplatePack &&
                shape.contentEquals(other.shape) &&
                regions == other.regions &&
                depthCheckPassed == other.depthCheckPassed &&
                sameDescriptor(faceDescriptor, other.faceDescriptor))

    override fun hashCode(): Int {
        var result = shape.contentHashCode()
        result = 31 * result + regions.hashCode()
        result = 31 * result + depthCheckPassed.hashCode()
        // A null descriptor hashes to 0. This matches sameDescriptor, which treats two nulls as
        // equal.
        result = 31 * result + (faceDescriptor?.contentHashCode() ?: 0)
        return result
    }
}

/** Content equality of two optional descriptors; two nulls are equal. */
fun sameDescriptor(first: FloatArray?, second: FloatArray?): Boolean =
    first contentEquals second
