package com.quavalia.core.database.employee_clock

/**
 * One row of the clock-employee-lookup join that EmployeeClockDao reads; no table of its own.
 * id is the clock row's id. timestamp holds epoch milliseconds, the unit the DAO range bounds take.
 */
data class EmployeeClockEntity(
    val employeeId: String,
    val employeeNumber: String,
    val employeeTimeId: String,
    val employeeFirstName: String,
    val employeeLastName: String,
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
