package com.quavalia.core.database.employee_auth

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The server_id index is not unique and server_id is nullable. Unsynced rows can all hold null,
 * and several rows may share one value.
 */
@Entity(
    tableName = "authentication_templates",
    indices = [
        // Composite index covers queries on employee_id alone (leftmost prefix)
        Index(value = ["employee_id", "template_type"], name = "idx_employee_type"),
        Index(value = ["server_id"], name = "idx_template_server_id", unique = false),
    ]
)
/**
 * With autoGenerate, an id of 0 gets a fresh id on insert. An existing id makes the REPLACE upsert
 * overwrite that row.
 */
data class AuthenticationTemplateEntity(
    @ColumnInfo(name = "employee_id")
    val employeeId: String,
    @ColumnInfo(name = "template_type")
    val templateType: Int,
    @ColumnInfo(name = "template_data")
    val templateData: ByteArray,
    @ColumnInfo(name = "raw_image_data")
    val rawImageData: ByteArray,
    @ColumnInfo(name = "is_local", defaultValue = "0")
    val isLocal: Boolean,
    @ColumnInfo(name = "server_id")
    val serverId: String?,
    @ColumnInfo(name = "last_modified")
    val lastModified: Long,
    @ColumnInfo(name = "is_deleted", defaultValue = "0")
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
