package com.quavalia.core.database.employee_clock

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indices match the timestamp range, employeeNumber and mode filters used by the clocks
 * queries.
 */
@Entity(
    tableName = "clocks",
    indices = [Index("timestamp"), Index("employeeNumber"), Index("mode")]
)
/**
 * id is supplied by the caller, not generated. timestamp holds epoch milliseconds, the unit the
 * DAO range bounds take.
 */
data class EmployeeClockEntity(
    val employeeId: String,
    val employeeNumber: String,
    val employeeTimeId: String,
    val employeeFirstName: String,
    val employeeLastName: String,
    @PrimaryKey
    val id: Long,
    val isLocal: Boolean = true,
    val isSynced: Boolean = false,
    val timestamp: Long,
    val mode: Int,           // mapped to ClockMode
    val direction: String?,  // mapped to ClockDirection
    val lookup1Code: String = "0",
    val lookup1Description: String = "",
    val lookup2Code: String = "0",
    val lookup2Description: String = "",
    val quantity: Double = 1.0,
    val originalDirection: String? = null,
    val editRefusalReason: String? = null
)
