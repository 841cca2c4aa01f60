package com.quavalia.core.domain.face

/**
 * Recogniser-neutral stored face row. [templateData] is the biometric template blob — treat
 * as sensitive.
 */
data class StoredFaceRow(
    val employeeId: String,
    val lastModifiedEpochMs: Long,
    val templateData: ByteArray,
    val isDeleted: Boolean,
) {
    // The template is compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StoredFaceRow) return false
        // Every field takes part, so rows that differ only in deletion flag or timestamp are
        // unequal.
        return employeeId == other.employeeId &&
            lastModifiedEpochMs == other.lastModifiedEpochMs &&
            templateData.contentEquals(other.templateData) &&
            isDeleted == other.isDeleted
    }

    /**
     * The hash follows equals. The template enters by content, so equal rows always hash alike.
     */
    override fun hashCode(): Int {
        var result = employeeId.hashCode()
        result = result * 31 + lastModifiedEpochMs.hashCode()
        result = result * 31 + templateData.contentHashCode()
        result = result * 31 + isDeleted.hashCode()
        return result
    }
}
