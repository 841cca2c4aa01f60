/*
 * Four clock directions; Mark and Auto both become "general" as strings.
 */
package com.quavalia.core.domain.clock

sealed interface ClockDirection {
    data object In : ClockDirection
    data object Out : ClockDirection
    data object Mark : ClockDirection
    data object Auto : ClockDirection
}
