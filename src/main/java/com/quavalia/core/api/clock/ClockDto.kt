/*
 * Serializable record of one clock entry for an employee; the lookups default to "0" and quantity
 * to 0.0.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class ClockDto(
    val _id: String?,
    val employeeId: String,
    val timeId: String,
    val timestamp: Long,
    val mode: Int,
    val attendanceState: String,
    val lookup1: String = "0",
    val lookup2: String = "0",
    val lookup3: String = "0",
    val quantity: Double = 0.0
)
