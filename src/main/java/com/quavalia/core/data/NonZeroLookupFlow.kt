/*
 * Exposes a Flow of nullable Lookup as a Flow of Lookup. Collecting it collects the upstream
 * through NonZeroLookupCollector, which replaces each null with an empty lookup of the given
 * category.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonZeroLookupFlow(
    private val upstream: Flow<Lookup?>,
    private val category: LookupCategory
) : Flow<Lookup> {

    override suspend fun collect(collector: FlowCollector<Lookup>) {

        upstream.collect(
            collector = NonZeroLookupCollector(
                collector = collector,
                category = this.category
            )
        )
    }
}
