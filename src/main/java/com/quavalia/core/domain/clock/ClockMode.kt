/*
 * Closed set of four clock modes, one required on every Clock entry.
 */
package com.quavalia.core.domain.clock

sealed interface ClockMode {
    data object TimeAttendance : ClockMode
    data object JobCosting : ClockMode
    data object Piecework : ClockMode
    data object Weighing : ClockMode
}
