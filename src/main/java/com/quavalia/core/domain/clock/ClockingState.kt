/*
 * Holds the clock mode, direction, quantities, two lookups and picker and team totals as one
 * immutable value.
 */
package com.quavalia.core.domain.clock

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.emptyLookup

/**
 * Defaults begin in time-attendance mode clocking in, with a piecework quantity of 1.0, every
 * weight and total at 0.0, and each lookup empty in its own category.
 */
data class ClockingState(
    val clockMode: ClockMode = ClockMode.TimeAttendance,
    val clockDirection: ClockDirection = ClockDirection.In,
    val pieceworkQuantity: Double = 1.0,
    val weighingQuantity: Double = 0.0,
    val lookup1: Lookup = emptyLookup(LookupCategory.Lookup1),
    val lookup2: Lookup = emptyLookup(LookupCategory.Lookup2),
    val unitPickerTotal: Double = 0.0,
    val unitTeamTotal: Double = 0.0,
    val weightPickerTotal: Double = 0.0,
    val weightTeamTotal: Double = 0.0,
)
