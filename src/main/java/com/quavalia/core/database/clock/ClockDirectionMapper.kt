/*
 * Maps ClockDirection to its stored string and back; other directions store as "general", and any
 * string except "in" or "out" reads as Mark.
 */
package com.quavalia.core.database.clock

import com.quavalia.core.domain.clock.ClockDirection

fun ClockDirection.toEntity(): String = when (this) {
    ClockDirection.In -> "in"
    ClockDirection.Out -> "out"
    else -> "general"
}

fun String.toClockDirection(): ClockDirection = when (this) {
    "in" -> ClockDirection.In
    "out" -> ClockDirection.Out
    else -> ClockDirection.Mark
}
