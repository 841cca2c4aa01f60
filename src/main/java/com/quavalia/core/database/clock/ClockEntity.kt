package com.quavalia.core.database.clock

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per (timeId, timestamp); the other indices are non-unique because one employee owns
 * many clock rows.
 */
@Entity(
    tableName = "clock",
    indices = [
        Index("timeId", "timestamp", unique = true),
        Index("isSynced"),
        Index("timestamp"),
        Index("isSynced", "timestamp"),
        Index("employeeId", "timestamp"),
        Index("employeeId", "mode", "timestamp"),
        Index("employeeId", "direction", "timestamp"),
        Index("mode", "isLocal", "timestamp"),
        Index("employeeId", "mode", "isLocal", "timestamp")
    ]
)
data class ClockEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val isLocal: Boolean,
    val isSynced: Boolean,
    val serverId: String?,
    val employeeId: String,
    val timeId: String,
    val timestamp: Long,
    val mode: Int,
    val direction: String,
    val lookup1: String,
    val lookup2: String,
    val lookup3: String,
    val quantity: Double,

    /** Server-assigned raw inbox row id; null until the server has supplied one. */
    val clockRawInboxId: String? = null,

    /** Local date of the clocking. */
    val localDate: String? = null,

    /** Location captured at row creation. */
    val coordinates: String? = null,

    /** The direction the row had before it was first changed; null on rows that were never changed. */
    val originalDirection: String? = null,

    /** When the direction of the row was changed; null on rows that were never changed. */
    val stateChangedAt: Long? = null,

    /** Reason the server gave for refusing an edit of this row; null when there is none. */
    val editRefusalReason: String? = null,
)
