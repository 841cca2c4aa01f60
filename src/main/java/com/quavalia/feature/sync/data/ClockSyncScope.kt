package com.quavalia.feature.sync.data

/**
 * Scope of a clock resync derived from a set of [SyncKind] values.
 *
 * - [All]    : resync the clocks of every employee — employees changed or a
 *              [SyncKind.Clocks] with `employeeId = null` was requested.
 * - [Only]   : resync the clocks of the given employees only.
 */
sealed interface ClockSyncScope {
    data object All : ClockSyncScope
    /**
     * resolveClockSyncScope never builds this with an empty set; it returns null instead.
     */
    data class Only(val employeeIds: Set<String>) : ClockSyncScope
}
