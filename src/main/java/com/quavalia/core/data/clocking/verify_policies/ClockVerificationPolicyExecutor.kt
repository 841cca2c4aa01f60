/*
 * Declares the entry point that answers whether a clock attempt may go ahead, taking the same four
 * inputs as each policy and returning one verification result.
 */
package com.quavalia.core.data.clocking.verify_policies

import com.quavalia.core.data.clocking.EmployeeClockState
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

interface ClockVerificationPolicyExecutor {
    suspend fun execute(
        employee: Employee,
        timestamp: ZonedDateTime,
        clockingState: ClockingState,
        employeeClockState: EmployeeClockState
    ): ClockVerificationResult
}
