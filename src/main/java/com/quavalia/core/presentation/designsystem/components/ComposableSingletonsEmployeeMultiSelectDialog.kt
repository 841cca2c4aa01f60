/*
 * Holds reusable composable lambdas for the employee multi-select dialog: select-all and
 * deselect-all icon contents, plus a Surface-wrapped block that renders SheetContent with sample
 * data.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.DeselectAll
import com.quavalia.core.presentation.designsystem.SelectAll

internal object `ComposableSingletons$EmployeeMultiSelectDialogKt` {
    //region EmployeeMultiSelectDialog.kt
    internal val `lambda$1813116043`: @Composable () -> Unit = {
        Icon(
            imageVector = SelectAll,
            contentDescription = "Select all",
        )
    }
    internal val `lambda$-55370828`: @Composable () -> Unit = {
        Icon(
            imageVector = DeselectAll,
            contentDescription = "Deselect all",
        )
    }
    /**
     * Using `lambda$-132890572` before its declaration works because it is read only when this
     * lambda runs, after the object is initialized.
     */
    internal val `lambda$1784018671`: @Composable () -> Unit = {
        Surface(
            content = `lambda$-132890572`,
        )
    }
    /**
     * One sample employee, an empty selection and a no-op callback show the sheet with nothing
     * selected.
     */
    internal val `lambda$-132890572`: @Composable () -> Unit = {
        val employees = listOf(
            Employee("123", "", true, true, 1, "", "John", "Doe", "", "", ""),
        )
        val selectedEmployees = emptyList<Employee>()

        SheetContent(employees, selectedEmployees, {})
    }
    //endregion
}
