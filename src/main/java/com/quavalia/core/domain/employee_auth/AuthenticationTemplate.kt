/*
 * Holds one employee's authentication template: the template bytes, the raw image bytes, a
 * nullable server id and the local, modified and deleted flags. A data class would compare its
 * ByteArray properties by reference, so equals and hashCode are written out by hand to compare
 * them by content. Both use the same nine properties, so equal instances always hash alike.
 */
package com.quavalia.core.domain.employee_auth

import java.time.ZonedDateTime

data class AuthenticationTemplate(
    val id: Long,
    val employeeId: String,
    val templateType: AuthenticationTemplateType,
    val templateData: ByteArray,
    val rawImageData: ByteArray,
    val serverId: String?,
    val isLocal: Boolean,
    val lastModified: ZonedDateTime,
    val isDeleted: Boolean
) {
    // Byte arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This rejects null and any other class, so the cast on the next line cannot fail.
        if (javaClass != other?.javaClass) return false

        other as AuthenticationTemplate

        if (id != other.id) return false
        if (isLocal != other.isLocal) return false
        if (isDeleted != other.isDeleted) return false
        if (employeeId != other.employeeId) return false
        if (templateType != other.templateType) return false
        if (!templateData.contentEquals(other.templateData)) return false
        if (!rawImageData.contentEquals(other.rawImageData)) return false
        if (serverId != other.serverId) return false
        if (lastModified != other.lastModified) return false

        return true
    }

    override fun hashCode(): Int {
        // Each property is folded in with a multiplier of 31, and integer overflow simply wraps
        // around. A null serverId adds 0.
        var result = id.hashCode()
        result = result * 31 + isLocal.hashCode()
        result = result * 31 + isDeleted.hashCode()
        result = result * 31 + employeeId.hashCode()
        result = result * 31 + templateType.hashCode()
        result = result * 31 + templateData.contentHashCode()
        result = result * 31 + rawImageData.contentHashCode()
        result = result * 31 + (serverId?.hashCode() ?: 0)
        result = result * 31 + lastModified.hashCode()
        return result
    }
}
