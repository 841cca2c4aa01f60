/*
 * Holds one employee record decoded from JSON; toEmployee turns it into the domain Employee,
 * parsing number as an Int.
 */
package com.quavalia.core.api.employee

import kotlinx.serialization.Serializable

/**
 * No property has a default, so a missing key fails decoding.
 */
@Serializable
data class EmployeeDto(
    val _id: String,
    val _rev: String,
    val number: String,
    val timeId: String,
    val firstName: String,
    val lastName: String,
    val isActive: Boolean,
    val employeeGroupId: String,
    val timeGroupId: String,
    val jobDescriptionId: String
)
