package com.quavalia.core.api.employee

import com.quavalia.core.domain.employee.Employee

/**
 * number must parse as an Int or toInt throws NumberFormatException; isAllowed simply mirrors
 * isActive.
 */
fun EmployeeDto.toEmployee(): Employee {
    return Employee(
        id = _id,
        rev = _rev,
        isActive = isActive,
        isAllowed = isActive,
        employeeNumber = number.toInt(),
        timeId = timeId,
        firstName = firstName,
        lastName = lastName,
        employeeGroupId = employeeGroupId,
        timeGroupId = timeGroupId,
        jobDescriptionId = jobDescriptionId,
    )
}
