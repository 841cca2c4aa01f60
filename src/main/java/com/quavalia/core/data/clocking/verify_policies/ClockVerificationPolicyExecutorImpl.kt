/*
 * Runs the injected policies in list order and returns the first result that is not Allowed, so
 * list order decides which refusal wins when several policies would refuse.
 */
package com.quavalia.core.data.clocking.verify_policies

import com.quavalia.core.data.clocking.EmployeeClockState
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

class ClockVerificationPolicyExecutorImpl (
    val policies: List<ClockVerificationPolicy>
) : ClockVerificationPolicyExecutor {
    override suspend fun execute(
        employee: Employee,
        timestamp: ZonedDateTime,
        clockingState: ClockingState,
        employeeClockState: EmployeeClockState
    ): ClockVerificationResult {
        for (policy in policies) {
            val result = policy.execute(employee, timestamp, clockingState, employeeClockState)
            // Any non-Allowed result stops the loop, so later policies are not called; an empty
            // list yields Allowed.
            if (result !is ClockVerificationResult.Allowed) {
                return result
            }
        }
        return ClockVerificationResult.Allowed
    }
}
