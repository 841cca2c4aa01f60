package com.quavalia.core.database.clock

import com.quavalia.core.domain.clock.ClockMode

/**
 * Converts [ClockMode] to its integer column value.
 */
fun ClockMode.toEntity(): Int = when (this) {
    // These integers are persisted in the mode column, so renumbering one reinterprets existing
    // rows; keep toClockMode in step.
    ClockMode.TimeAttendance -> 0
    ClockMode.Piecework -> 1
    ClockMode.JobCosting -> 2
    ClockMode.Weighing -> 3
}

/**
 * Converts an integer column value to [ClockMode].
 */
fun Int.toClockMode(): ClockMode = when (this) {
    0 -> ClockMode.TimeAttendance
    1 -> ClockMode.Piecework
    2 -> ClockMode.JobCosting
    3 -> ClockMode.Weighing
    else -> ClockMode.Piecework  // Unknown values fall back to Piecework
}
