package com.quavalia.core.data.face

import com.quavalia.core.domain.face.BoxPresence

/**
 * Minimum spacing between measurements: shorter while exactly one face is in
 * frame, longer in every other situation.
 */
internal const val IDLE_INTERVAL_MS = 200L
internal const val ONE_FACE_INTERVAL_MS = 100L

/**
 * When the next measurement may start. With exactly one face in frame, [fast]
 * removes the wait entirely.
 */
internal fun nextMeasureAtMs(startedAtMs: Long, presence: BoxPresence, fast: Boolean = false): Long {
    // Example: started at 1000 with one face gives 1100, or 1000 when fast; no face or several
    // gives 1200.
    val interval = when (presence) {
        BoxPresence.One -> if (fast) 0L else ONE_FACE_INTERVAL_MS
        else -> IDLE_INTERVAL_MS
    }
    return startedAtMs + interval
}

/** How long to wait until [nextMeasureAtMs], never negative. */
internal fun millisUntilNextMeasure(nextMeasureAtMs: Long, nowMs: Long): Long =
    (nextMeasureAtMs - nowMs).coerceAtLeast(0L)
