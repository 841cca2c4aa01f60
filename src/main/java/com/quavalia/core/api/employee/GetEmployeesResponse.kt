/*
 * JSON object whose employees array decodes into EmployeeDto entries.
 */
package com.quavalia.core.api.employee

import kotlinx.serialization.Serializable

@Serializable
internal data class GetEmployeesResponse(
    val employees: List<EmployeeDto>
)
