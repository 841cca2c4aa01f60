/*
 * Refuses a clock attempt when the employee's isActive flag is false, returning EmployeeNotActive;
 * the time and both clock states are ignored, so the answer depends on the employee alone.
 */
package com.quavalia.core.data.clocking.verify_policies

import com.quavalia.core.data.clocking.EmployeeClockState
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

class EmployeeIsActivePolicy : ClockVerificationPolicy {

    override suspend fun execute(
        employee: Employee,
        timestamp: ZonedDateTime,
        clockingState: ClockingState,
        employeeClockState: EmployeeClockState
    ): ClockVerificationResult {
        return if (employee.isActive) {
            ClockVerificationResult.Allowed
        } else {
            ClockVerificationResult.EmployeeNotActive
        }
    }
}
