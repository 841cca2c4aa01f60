package com.quavalia.core.database.employee

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * timeId is not unique; lookups by timeId prefer the active row.
 */
@Entity(tableName = "employee")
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
