package com.quavalia.core.api.employee

import com.quavalia.core.domain.employee.Employee

/**
 * Map a wire DTO onto the domain [Employee].
 *
 * A set `deletedAt` marks the employee as deleted remotely, which forces it
 * inactive. A missing or non-numeric employee number maps to 0, and the
 * fields the payload does not carry are left as `""`.
 */
fun DdEmployeeDto.toEmployee(): Employee {
    // Only whether deletedAt is present matters; its timestamp is never parsed.
    val isDeletedRemotely = deletedAt != null
    // A remotely deleted employee maps to inactive with isAllowed false, whatever the payload's
    // isActive says.
    return Employee(
        id = employeePublicId,
        rev = employeeRevision,
        isActive = isActive && !isDeletedRemotely,
        isAllowed = !isDeletedRemotely,
        employeeNumber = employeeNumber?.toIntOrNull() ?: 0,
        timeId = employeePublicId,
        firstName = employeeFirstName,
        lastName = employeeLastName,
        employeeGroupId = "",
        timeGroupId = "",
        jobDescriptionId = "",
    )
}
