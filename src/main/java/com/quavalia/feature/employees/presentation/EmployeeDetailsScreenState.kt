/*
 * Holds one immutable snapshot of the employee details screen, which the view model replaces
 * through copy.
 */
package com.quavalia.feature.employees.presentation

import android.graphics.Bitmap
import com.quavalia.core.domain.employee.Employee

data class EmployeeDetailsScreenState(
    val employee: Employee? = null,
    val initialTab: Int = 0,
    val isLoading: Boolean = false,
    val employeeFace: Bitmap? = null,
    val biometricsEnabled: Boolean = false
)
