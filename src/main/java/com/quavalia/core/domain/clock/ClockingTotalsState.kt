/*
 * Four float totals, units and weight for picker and team, each defaulting to zero.
 */
package com.quavalia.core.domain.clock

data class ClockingTotalsState(
    val unitsPickerTotal: Float = 0f,
    val unitsTeamTotal: Float = 0f,
    val weightPickerTotal: Float = 0f,
    val weightTeamTotal: Float = 0f,
)
