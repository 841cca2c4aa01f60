/*
 * Lets a collector of Lookup accept nullable values by forwarding each value unchanged and
 * replacing each null with emptyLookup(category).
 */
package com.quavalia.core.data

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.emptyLookup

import kotlinx.coroutines.flow.FlowCollector

class NonZeroLookupCollector(
    private val collector: FlowCollector<Lookup>,
    private val category: LookupCategory
) : FlowCollector<Lookup?> {

    override suspend fun emit(value: Lookup?) {

        collector.emit(value ?: emptyLookup(category))
    }
}
