/*
 * A closed set of outcomes for a successful clock action; only the unit and weight outcomes carry
 * a Double amount.
 */
package com.quavalia.core.domain.clock

sealed class SuccessfulClockStatus {
    data object ClockedIn : SuccessfulClockStatus()
    data object ClockedOut : SuccessfulClockStatus()
    data class UnitValue(val units: Double) : SuccessfulClockStatus()
    data class WeightValue(val weight: Double) : SuccessfulClockStatus()
    data object JobComplete : SuccessfulClockStatus()
    data object SuccessfulClock : SuccessfulClockStatus()
}
