package com.quavalia.core.data.clocking

import com.quavalia.core.domain.toZonedDateTime

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.FlowCollector

/**
 * Parses each upstream timestamp string and emits it shifted back by one day.
 */
class TotalsMapCollector(
    private val downstream: FlowCollector<ZonedDateTime>,
) : FlowCollector<String> {

    /**
     * minusDays keeps the local time of day; across a daylight-saving change only the offset
     * shifts.
     */
    override suspend fun emit(timestampUtc: String) =
        downstream.emit(timestampUtc.toZonedDateTime().minusDays(1L))
}
