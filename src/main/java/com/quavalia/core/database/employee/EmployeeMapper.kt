package com.quavalia.core.database.employee

import com.quavalia.core.domain.employee.Employee

/**
 * Converts domain [Employee] to Room [EmployeeEntity].
 */
fun Employee.toEmployeeEntity(): EmployeeEntity = EmployeeEntity(
    id = id,
    rev = rev,
    isActive = isActive,
    timeId = timeId,
    firstName = firstName,
    lastName = lastName,
    employeeNumber = employeeNumber,
    isAllowed = isAllowed,
    employeeGroupId = employeeGroupId,
    timeGroupId = timeGroupId,
    jobDescriptionId = jobDescriptionId
)

/**
 * Converts Room [EmployeeEntity] to domain [Employee].
 */
fun EmployeeEntity.toEmployee(): Employee = Employee(
    id = id,
    rev = rev,
    isActive = isActive,
    isAllowed = isAllowed,
    employeeNumber = employeeNumber,
    timeId = timeId,
    firstName = firstName,
    lastName = lastName,
    employeeGroupId = employeeGroupId,
    timeGroupId = timeGroupId,
    jobDescriptionId = jobDescriptionId
)
