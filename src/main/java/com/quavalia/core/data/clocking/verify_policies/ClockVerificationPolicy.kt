/*
 * Declares one suspendable check that judges a clock attempt from the employee, its time, the
 * requested clocking state and the employee's last recorded clock state.
 */
package com.quavalia.core.data.clocking.verify_policies

import com.quavalia.core.data.clocking.EmployeeClockState
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

interface ClockVerificationPolicy {
    suspend fun execute(
        employee: Employee,
        timestamp: ZonedDateTime,
        clockingState: ClockingState,
        employeeClockState: EmployeeClockState
    ): ClockVerificationResult
}
