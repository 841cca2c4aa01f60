/*
 * Wraps a string flow so that each collector receives every timestamp parsed and moved back one
 * day by TotalsMapCollector.
 */
package com.quavalia.core.data.clocking

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TotalsMapFlow(
    private val upstream: Flow<String>,
) : Flow<ZonedDateTime> {

    override suspend fun collect(collector: FlowCollector<ZonedDateTime>) =
        upstream.collect(TotalsMapCollector(collector))
}
