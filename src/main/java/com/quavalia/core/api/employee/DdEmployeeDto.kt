package com.quavalia.core.api.employee

import kotlinx.serialization.Serializable

/**
 * Wire format for a single employee in the employees sync payload.
 * `employeeNumber` and `deletedAt` are optional and default to null.
 */
@Serializable
data class DdEmployeeDto(
    val employeePublicId: String,
    val employeeNumber: String? = null,
    val employeeRevision: String,
    val employeeFirstName: String,
    val employeeLastName: String,
    val isActive: Boolean,
    val deletedAt: String? = null,
)
