/*
 * Refuses a clock attempt made too soon after the employee's last one. The minimum gap comes from
 * the MinTimeBetweenRecords setting, which is seeded from its default and updated by a coroutine
 * collecting the repository's flow.
 */
package com.quavalia.core.data.clocking.verify_policies

import com.quavalia.core.data.clocking.EmployeeClockState
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.getSettingDefault
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class TimePenaltyPolicy(
    private val settingRepository: SettingRepository
) : ClockVerificationPolicy {

    internal val mMinTimeBetweenRecords = AtomicInteger(
        getSettingDefault(SettingId.MinTimeBetweenRecords).value.toInt()
    )

    init {
        CoroutineScope(Dispatchers.Default).launch {
            settingRepository.getIntSettingAsFlow(SettingId.MinTimeBetweenRecords)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect { minTimeBetweenRecords ->
                    mMinTimeBetweenRecords.set(minTimeBetweenRecords)
                }
        }
    }

    override suspend fun execute(
        employee: Employee,
        timestamp: ZonedDateTime,
        clockingState: ClockingState,
        employeeClockState: EmployeeClockState
    ): ClockVerificationResult {
        // Read once, so the whole check uses one value even if the collector updates it meanwhile.
        val minTimeBetweenRecords = mMinTimeBetweenRecords.get()
        // A last timestamp of zero or below skips the check and allows the attempt.
        if (employeeClockState.lastClockTimestamp > 0L) {
            val lastClockTime = employeeClockState.lastClockTimestamp
            // The setting is multiplied by 1000 to match epoch millis, so it is read as seconds: a
            // last clock at 1,000,000 ms with a setting of 60 gives a threshold of 1,060,000.
            val timePenaltyThreshold =
                lastClockTime + (minTimeBetweenRecords * 1000)

            // The comparison is strict: an attempt at 1,030,000 ms gets TimePenalty, while one
            // exactly at the threshold is allowed.
            if (timePenaltyThreshold > timestamp.toEpochMillisTimestamp()) {
                return ClockVerificationResult.TimePenalty
            }
        }
        return ClockVerificationResult.Allowed
    }
}
