/*
 * Converts ClockMode to and from integer codes 0 to 3, and turns a mode, direction and total into
 * the status reported after a successful clock.
 */
package com.quavalia.core.domain.clock

// ClockMode <-> Int conversions; unknown values fall back to Piecework.

fun ClockMode.fromClockMode(): Int = when (this) {
    // These codes must stay in step with toClockMode below, or a stored mode would read back as a
    // different one.
    ClockMode.TimeAttendance -> 0
    ClockMode.Piecework -> 1
    ClockMode.JobCosting -> 2
    ClockMode.Weighing -> 3
}

fun Int.toClockMode(): ClockMode = when (this) {
    0 -> ClockMode.TimeAttendance
    1 -> ClockMode.Piecework
    2 -> ClockMode.JobCosting
    3 -> ClockMode.Weighing
    else -> ClockMode.Piecework
}

/**
 * Mode is checked before direction, so Piecework and Weighing always report the total; JobCosting
 * with Mark gives JobComplete.
 */
fun ClockMode.toSuccessfulClockStatus(direction: ClockDirection, total: Double): SuccessfulClockStatus =
    when {
        this == ClockMode.Piecework -> SuccessfulClockStatus.UnitValue(total)
        this == ClockMode.Weighing -> SuccessfulClockStatus.WeightValue(total)
        direction == ClockDirection.In -> SuccessfulClockStatus.ClockedIn
        direction == ClockDirection.Mark -> SuccessfulClockStatus.JobComplete
        direction == ClockDirection.Out -> SuccessfulClockStatus.ClockedOut
        else -> SuccessfulClockStatus.SuccessfulClock
    }
