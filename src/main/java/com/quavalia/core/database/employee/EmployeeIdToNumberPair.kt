package com.quavalia.core.database.employee

/**
 * Minimal projection: only the columns needed to detect unchanged employees.
 */
data class EmployeeIdToNumberPair(
    val id: String,
    val employeeNumber: Int
)
