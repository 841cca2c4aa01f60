package com.quavalia.core.data

import com.quavalia.core.domain.toZonedDateTime
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that parses the upstream string into a [ZonedDateTime],
 * subtracts one day and forwards the result to [downstream].
 */
class TotalsMappingCollector(
    private val downstream: FlowCollector<ZonedDateTime>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The result is one calendar day earlier in the same zone. ZonedDateTime resolves a local
        // time made invalid by a daylight-saving change.
        val target = value.toZonedDateTime().minusDays(1)
        downstream.emit(target)
    }
}
