/*
 * A plain immutable employee record, where id and timeId are separate string keys with their own
 * lookup methods.
 */
package com.quavalia.core.domain.employee

data class Employee(
    val id: String,
    val rev: String,
    val isActive: Boolean,
    val isAllowed: Boolean,
    val employeeNumber: Int,
    val timeId: String,
    val firstName: String,
    val lastName: String,
    val employeeGroupId: String,
    val timeGroupId: String,
    val jobDescriptionId: String,
)
