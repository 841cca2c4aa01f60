package com.quavalia.core.domain.clock

fun clockKeyState(direction: String): String = when (direction) {
    "in" -> "in"
    "out" -> "out"
    else -> "general"
}

/**
 * Natural key of a clock entry (time + exact instant + in/out/general).
 */
fun ddClockNaturalKey(timeId: String, timestampMs: Long, direction: String): String {
    // Non in/out directions share "general", e.g. "t1|1000|general" for "mark".
    val state = clockKeyState(direction)
    return "$timeId|$timestampMs|$state"
}
