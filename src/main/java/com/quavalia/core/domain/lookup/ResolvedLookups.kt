package com.quavalia.core.domain.lookup

/** A pair of resolved lookups, one per lookup category. */
data class ResolvedLookups(val lookup1: Lookup?, val lookup2: Lookup?)
