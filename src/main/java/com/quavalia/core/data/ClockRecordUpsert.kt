/*
 * Holds one clock record and, on upsert, passes it to the service's clock repository, returning
 * that repository's Result unchanged.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

internal class ClockRecordUpsert(
    private val service: ClockingServiceImpl,
    private val newClockRecord: Clock,
) {
    suspend fun upsert(): Result<Long, DataError.Local> {
        return service.clockRepository.upsertClock(newClockRecord)
    }
}
