/*
 * A kotlinx-serializable data object for one clock record, with required employee, timestamp, mode
 * and attendance fields, plus optional inbox, date, coordinate and state-change fields.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take their default, for example
 * a lookup code of "0" or a quantity of 0.0.
 */
@Serializable
data class DdClockRecordDto(
    val publicId: String,
    val clockRawInboxPublicId: String? = null,
    val employeePublicId: String,
    val timestamp: Long,
    val localDate: String? = null,

    val mode: Int,
    val attendanceState: String,
    val quantity: Double = 0.0,
    val lookup1ExportCode: String = "0",
    val lookup2ExportCode: String = "0",
    val lookup3ExportCode: String = "0",
    val coordinates: DdCoordinatesDto? = null,
    val originalAttendanceState: String? = null,
    val stateChangedAt: Long? = null
)
