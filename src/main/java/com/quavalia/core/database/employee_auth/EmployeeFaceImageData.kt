package com.quavalia.core.database.employee_auth

import androidx.room.ColumnInfo

/**
 * This is a projection, not an entity. Its column names must match those selected by
 * getAllFaceImageData.
 */
data class EmployeeFaceImageData(
    @ColumnInfo(name = "employee_id")
    val employeeId: String,
    @ColumnInfo(name = "raw_image_data")
    val rawImageData: ByteArray
)
