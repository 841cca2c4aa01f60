package com.quavalia.core.database.employee

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The timeId index is unique, and REPLACE upserts resolve a clash by deleting the conflicting row,
 * so inserting an employee with another employee's timeId removes that other employee.
 */
@Entity(
    tableName = "employees",
    indices = [
        Index(value = ["timeId"], unique = true)
    ]
)
data class EmployeeEntity(
    @ColumnInfo(name = "isActive")
    val isActive: Boolean,
    @ColumnInfo(name = "isAllowed")
    val isAllowed: Boolean,
    @ColumnInfo(name = "employeeNumber")
    val employeeNumber: Int,
    @ColumnInfo(name = "firstName")
    val firstName: String,
    @ColumnInfo(name = "lastName")
    val lastName: String,
    @ColumnInfo(name = "timeId")
    val timeId: String,
    @ColumnInfo(name = "employeeGroupId")
    val employeeGroupId: String,
    @ColumnInfo(name = "timeGroupId")
    val timeGroupId: String,
    @ColumnInfo(name = "jobDescriptionId")
    val jobDescriptionId: String,
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "rev")
    val rev: String
)
