package com.quavalia.core.api.clock

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Single clock event.
 */
@Serializable
data class DdClockPushDto(
    val employeeId: String,
    val timestamp: Long,
    val mode: Int,
    val attendanceState: String,
    val quantity: Double = 0.0,
    @SerialName("lookup1")
    val lookup1ExportCode: String = "0",
    @SerialName("lookup2")
    val lookup2ExportCode: String = "0",
    @SerialName("lookup3")
    val lookup3ExportCode: String = "0",
    val coordinates: DdCoordinatesDto? = null,
    // Optional fields below are left out of the output while null
    val isStateEdit: Boolean? = null,
    val originalAttendanceState: String? = null,
    val stateChangedAt: Long? = null
)
