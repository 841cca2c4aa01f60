package com.quavalia.core.domain.clock

/**
 * Convert domain ClockDirection to its integer value.
 *
 * Maps the sealed interface to consecutive integer values:
 * - 0 = In (clock in)
 * - 1 = Out (clock out)
 * - 2 = Mark (mark)
 * - 3 = Auto (auto)
 *
 * @return Integer value
 */
fun ClockDirection.toInt(): Int = when (this) {
    ClockDirection.In -> 0
    ClockDirection.Out -> 1
    ClockDirection.Mark -> 2
    ClockDirection.Auto -> 3
}

/**
 * Mark and Auto both become "general", so this does not round-trip: "general" parses back as Mark.
 */
fun ClockDirection.toClockDirectionString(): String = when (this) {
    ClockDirection.In -> "in"
    ClockDirection.Out -> "out"
    else -> "general"
}

/**
 * Convert an integer value to domain ClockDirection.
 *
 * @return Corresponding domain ClockDirection sealed interface instance
 * @throws IllegalArgumentException if value is not in range 0-3
 */
fun Int.toClockDirection(): ClockDirection = when (this) {
    0 -> ClockDirection.In
    1 -> ClockDirection.Out
    2 -> ClockDirection.Mark
    3 -> ClockDirection.Auto
    else -> throw IllegalArgumentException("Invalid ClockDirection value: $this")
}

/**
 * Any string other than "in" or "out" maps to Mark and never throws, unlike the integer parser.
 */
fun String.toClockDirection(): ClockDirection = when (this) {
    "in" -> ClockDirection.In
    "out" -> ClockDirection.Out
    else -> ClockDirection.Mark
}
