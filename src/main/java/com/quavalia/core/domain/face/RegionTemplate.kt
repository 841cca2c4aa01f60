package com.quavalia.core.domain.face

/**
 * Region-template state for one enrolled employee: the descriptor, the mean colour and the
 * colour spread.
 */
data class RegionTemplate(
    val descriptor: FloatArray,
    val meanR: Float,
    val meanG: Float,
    val spreadR: Float,
    val spreadG: Float,
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RegionTemplate) return false
        return descriptor.contentEquals(other.descriptor) &&
            meanR == other.meanR &&
            meanG == other.meanG &&
            spreadR == other.spreadR &&
            spreadG == other.spreadG
    }

    /**
     * The hash mirrors equals: the descriptor contributes by content, so templates that are equal
     * always share a hash and work as map or set keys.
     */
    override fun hashCode(): Int {
        var result = descriptor.contentHashCode()
        result = result * 31 + meanR.hashCode()
        result = result * 31 + meanG.hashCode()
        result = result * 31 + spreadR.hashCode()
        result = result * 31 + spreadG.hashCode()
        return result
    }
}
