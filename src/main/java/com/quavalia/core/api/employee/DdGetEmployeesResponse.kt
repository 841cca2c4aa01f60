package com.quavalia.core.api.employee

import kotlinx.serialization.Serializable

/**
 * Response wrapper for the employees list. A missing `employees` key
 * decodes as an empty list.
 */
@Serializable
data class DdGetEmployeesResponse(
    val employees: List<DdEmployeeDto> = emptyList(),
    val syncedAt: String,
)
