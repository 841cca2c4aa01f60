package com.quavalia.core.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * [FlowCollector] that observes the minimum time between records setting and
 * syncs the value into [ClockingWorkflowConfiguration].
 */
class MinTimeBetweenRecordsCollector(
    private val service: ClockingServiceImpl
) : FlowCollector<Int> {
    override suspend fun emit(minTimeBetweenRecords: Int) {
        service.mWorkflowConfiguration.update {
            // The value is stored as received. Zero or negative values are not checked here.
            it.copy(minTimeBetweenRecords = minTimeBetweenRecords)
        }
    }
}
