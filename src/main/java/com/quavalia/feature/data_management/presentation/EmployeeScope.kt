/*
 * Two-valued choice of employee scope: All or Selected.
 */
package com.quavalia.feature.data_management.presentation

enum class EmployeeScope {
    All,
    Selected,
}
