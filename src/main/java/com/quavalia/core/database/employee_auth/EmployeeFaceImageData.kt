/*
 * Holds one employee's face image bytes, as getAllFaceImageData returns them.
 */
package com.quavalia.core.database.employee_auth

data class EmployeeFaceImageData(
    val employeeId: String,
    val rawImageData: ByteArray
)
