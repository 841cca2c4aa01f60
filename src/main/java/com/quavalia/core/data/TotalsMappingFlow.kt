package com.quavalia.core.data

import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that maps each upstream value to a date one day earlier using
 * [TotalsMappingCollector].
 */
class TotalsMappingFlow(
    private val source: Flow<String>
) : Flow<ZonedDateTime> {
    /**
     * Each collect starts a new upstream collection wrapped in a fresh TotalsMappingCollector.
     */
    override suspend fun collect(collector: FlowCollector<ZonedDateTime>) = source.collect(TotalsMappingCollector(collector))
}
