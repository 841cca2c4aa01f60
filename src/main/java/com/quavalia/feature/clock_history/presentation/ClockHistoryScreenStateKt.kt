/*
 * Collapses a nullable clock direction to In, Out or Mark; null and other values become Mark.
 */
package com.quavalia.feature.clock_history.presentation

import com.quavalia.core.domain.clock.ClockDirection

fun ClockDirection?.toEditableState(): ClockDirection = when (this) {
    ClockDirection.In -> ClockDirection.In
    ClockDirection.Out -> ClockDirection.Out
    else -> ClockDirection.Mark
}
