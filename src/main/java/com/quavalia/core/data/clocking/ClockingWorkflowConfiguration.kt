/*
 * Holds clocking workflow settings as an immutable value whose defaults enforce access control,
 * start both last directions at In, and set piecework quantity 1.0 without override and no
 * authentication.
 */
package com.quavalia.core.data.clocking

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import java.time.ZonedDateTime

/**
 * pieceworkResetPoint defaults to ZonedDateTime.now(), evaluated per construction, so two
 * all-default instances usually compare unequal.
 */
data class ClockingWorkflowConfiguration(
    val enforceAccessControl : Boolean = true,
    val lastAttendanceDirection : ClockDirection = ClockDirection.In,
    val lastJobCostingDirection : ClockDirection = ClockDirection.In,
    val attendanceStateResetInterval : Int = 0,
    val defaultPieceworkQuantity : Double = 1.0,
    val overrideDefaultPieceworkQuantity : Boolean = false,
    val useMultiDeviceTotals : Boolean = false,
    val pieceworkResetPoint : ZonedDateTime = ZonedDateTime.now(),
    val locked : Boolean = false,
    val timeAuthenticationMethod : EmployeeAuthenticationMethod = EmployeeAuthenticationMethod.None,
    val unitAuthenticationMethod: EmployeeAuthenticationMethod = EmployeeAuthenticationMethod.None
)
