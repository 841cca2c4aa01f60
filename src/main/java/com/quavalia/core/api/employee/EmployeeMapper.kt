package com.quavalia.core.api.employee

import com.quavalia.core.domain.employee.Employee

/**
 * number must parse as an Int or toInt throws NumberFormatException; isValid simply mirrors
 * isActive.
 */
fun EmployeeDto.toEmployee(): Employee {
    return Employee(
        id = _id,
        rev = _rev,
        isActive = isActive,
        isValid = isActive,
        number = number.toInt(),
        timeId = timeId,
        firstName = firstName,
        lastName = lastName,
        employeeGroupId = employeeGroupId,
        timeGroupId = timeGroupId,
        jobDescriptionId = jobDescriptionId,
    )
}
