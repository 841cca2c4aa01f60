/*
 * Decides whether the requested clock direction fits the employee's last attendance direction, but
 * only while the EnforceAccessControl setting is on. The setting starts at its default and is kept
 * current by a coroutine, started at construction, that copies each changed value from the
 * repository's flow into an atomic flag, which execute reads without suspending.
 */
package com.quavalia.core.data.clocking.verify_policies

import com.quavalia.core.data.clocking.EmployeeClockState
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.getSettingDefault
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class EnforceAccessControlPolicy(
    private val settingRepository: SettingRepository
) : ClockVerificationPolicy {

    /**
     * Holds the default until the flow's first value arrives, so checks made right after
     * construction use the default.
     */
    internal val mEnforceAccessControl = AtomicBoolean(
        getSettingDefault(SettingId.EnforceAccessControl).value.toBoolean()
    )

    init {
        // The collector runs for as long as the flow emits; distinctUntilChanged skips writes of a
        // repeated value, and the repository read runs on the IO dispatcher.
        CoroutineScope(Dispatchers.Default).launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.EnforceAccessControl)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect {
                    mEnforceAccessControl.set(it)
                }
        }
    }

    override suspend fun execute(
        employee: Employee,
        timestamp: ZonedDateTime,
        clockingState: ClockingState,
        employeeClockState: EmployeeClockState
    ): ClockVerificationResult {
        // When enforcement is off, every direction is allowed by falling through to the final
        // return.
        if (mEnforceAccessControl.get()) {
            // Pairs the last direction with the requested one: after In, Out and Mark pass and In
            // is refused; after Out, In passes, Out is refused and Mark gives
            // EmployeeNotClockedIn. Auto matches nothing here and ends at Allowed below.
            when (employeeClockState.lastClockAttendanceDirection) {
                is ClockDirection.In -> {
                    // Employee last clocked in
                    when (clockingState.clockDirection) {
                        is ClockDirection.Out -> {
                            // User wants to clock out
                            return ClockVerificationResult.Allowed
                        }
                        is ClockDirection.In -> {
                            // User was clocked in but not out
                            return ClockVerificationResult.EmployeeAlreadyClockedIn
                        }
                        is ClockDirection.Mark -> {
                            // A user can always mark
                            return ClockVerificationResult.Allowed
                        }
                        // The service picks In or Out for Auto, so there is nothing to refuse.
                        is ClockDirection.Auto -> {}
                    }
                }

                is ClockDirection.Out -> {
                    // Employee last clocked out
                    when (clockingState.clockDirection) {
                        is ClockDirection.In -> {
                            // User wants to clock in
                            return ClockVerificationResult.Allowed
                        }
                        is ClockDirection.Out -> {
                            // User was clocked out but not in
                            return ClockVerificationResult.EmployeeAlreadyClockedOut
                        }
                        is ClockDirection.Mark -> {
                            // A user cannot mark without clocking in first
                            return ClockVerificationResult.EmployeeNotClockedIn
                        }
                        is ClockDirection.Auto -> {}
                    }
                }
                else -> {
                    // No known attendance direction: only a clock in or Auto is accepted
                    if (clockingState.clockDirection !is ClockDirection.In &&
                        clockingState.clockDirection !is ClockDirection.Auto
                    ) {
                        // Reached when the last direction is neither In nor Out and the request
                        // is, for example, Out or Mark.
                        return ClockVerificationResult.EmployeeNotClockedIn
                    }
                }
            }
        }
        // Reached when enforcement is off, the request is Auto, or the last direction is unknown
        // and the request is In.
        return ClockVerificationResult.Allowed
    }
}
