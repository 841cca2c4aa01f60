/*
 * Immutable bundle of clock mode, direction, two lookups and a quantity passed together for one
 * clocking.
 */
package com.quavalia.core.domain.clock

import com.quavalia.core.domain.lookup.Lookup

data class ClockContext(
    val clockMode: ClockMode,
    val clockDirection: ClockDirection,
    val lookup1: Lookup,
    val lookup2: Lookup,
    val quantity: Float,
)
