/*
 * Holds fixed composable lambdas that show EmployeeDetailsScreen in three sample states, each once
 * bare and once wrapped in a Material Surface. Every screen gets a no-op action and its own empty
 * employee-content lambda, so nothing employee-specific is drawn in that slot. Two samples have no
 * employee and differ only in the active flag. The third passes a filled Employee with tab 1 and
 * card actions expanded. Each Surface lambda reads its screen lambda through the object.
 */
package com.quavalia.feature.employees.presentation

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.employee.Employee

internal object ComposableSingletonsEmployeeDetailsScreenKt {
  internal val emptyEmployeeContent: @Composable (Employee) -> Unit = @Composable {
  }

  internal val detailsScreenInactive: @Composable () -> Unit = @Composable {
      // This sample passes active = true with no employee. detailsScreenActive below passes false.
      EmployeeDetailsScreen(
        action = {},
        employeeContent = ComposableSingletonsEmployeeDetailsScreenKt.emptyEmployeeContent,
        state = EmployeeDetailsScreenState(employee = null, active = true),
      )
  }

  internal val detailsSurfaceInactive: @Composable () -> Unit = @Composable {
      Surface(content = ComposableSingletonsEmployeeDetailsScreenKt.detailsScreenInactive)
  }

  internal val emptyEmployeeContentAlt: @Composable (Employee) -> Unit = @Composable {
  }

  internal val detailsScreenActive: @Composable () -> Unit = @Composable {
      EmployeeDetailsScreen(
        action = {},
        employeeContent = ComposableSingletonsEmployeeDetailsScreenKt.emptyEmployeeContentAlt,
        state = EmployeeDetailsScreenState(employee = null, active = false),
      )
  }

  internal val detailsSurfaceActive: @Composable () -> Unit = @Composable {
      Surface(content = ComposableSingletonsEmployeeDetailsScreenKt.detailsScreenActive)
  }

  internal val emptyEmployeeContentTwo: @Composable (Employee) -> Unit = @Composable {
  }

  internal val employeeContentPreview: @Composable (Employee) -> Unit = @Composable {
  }

  internal val detailsScreenPreview: @Composable () -> Unit = @Composable {
      // Employee is built by position, so its eleven arguments must follow the constructor's
      // order. Only the number, digit string and names carry sample text; the other strings stay
      // blank.
      EmployeeDetailsScreen(
        action = {},
        employeeContent = ComposableSingletonsEmployeeDetailsScreenKt.employeeContentPreview,
        state = EmployeeDetailsScreenState(employee = Employee(
          "",
          "",
          true,
          true,
          123,
          "12736187236812",
          "John",
          "Doe",
          "",
          "",
          "",
        ), tab = 1, active = false, cardActionsExpanded = true),
      )
  }

  internal val detailsSurfacePreview: @Composable () -> Unit = @Composable {
      Surface(content = ComposableSingletonsEmployeeDetailsScreenKt.detailsScreenPreview)
  }
}
