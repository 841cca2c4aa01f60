package com.quavalia.core.database.employee_auth

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * serverId is nullable: unsynced rows hold null, and several rows may share one value.
 */
@Entity(tableName = "authentication_templates")
/**
 * With autoGenerate, an id of 0 gets a fresh id on insert. An existing id makes the upsert
 * update that row.
 */
data class AuthenticationTemplateEntity(
    val employeeId: String,
    val templateType: Int,
    val templateData: ByteArray,
    val rawImageData: ByteArray,
    val isLocal: Boolean,
    val serverId: String?,
    val lastModified: Long,
    val isDeleted: Boolean,
    @PrimaryKey(autoGenerate = true)
    val id: Long
) {
    // Override equals and hashCode for ByteArray comparison
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // javaClass is compared rather than an is-check, so equality stays symmetric for any
        // subclass.
        if (javaClass != other?.javaClass) return false
        other as AuthenticationTemplateEntity

        // Generated data-class equality compares ByteArray by reference. contentEquals compares
        // the bytes, so two rows read separately can be equal.
        return templateType == other.templateType &&
            isLocal == other.isLocal &&
            lastModified == other.lastModified &&
            isDeleted == other.isDeleted &&
            id == other.id &&
            employeeId == other.employeeId &&
            templateData.contentEquals(other.templateData) &&
            rawImageData.contentEquals(other.rawImageData) &&
            serverId == other.serverId
    }

    /**
     * This uses the same fields as equals, with contentHashCode for the arrays, so equal entities
     * always hash equal.
     */
    override fun hashCode(): Int {
        var result = templateType
        result = 31 * result + isLocal.hashCode()
        result = 31 * result + lastModified.hashCode()
        result = 31 * result + isDeleted.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + employeeId.hashCode()
        result = 31 * result + templateData.contentHashCode()
        result = 31 * result + rawImageData.contentHashCode()
        result = 31 * result + (serverId?.hashCode() ?: 0)
        return result
    }
}
