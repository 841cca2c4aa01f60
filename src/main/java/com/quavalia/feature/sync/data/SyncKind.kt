package com.quavalia.feature.sync.data

/**
 * One kind of realtime change.
 */
sealed interface SyncKind {
    /** Employee changes. */
    data object Employees : SyncKind

    /**
     * Time registration changes.
     * - [employeeId] non-null: targeted clock resync for that employee only.
     * - [employeeId] null: clock resync for all employees.
     */
    data class Clocks(val employeeId: String?) : SyncKind

    /** Lookup-data changes. */
    data object Lookups : SyncKind

    /** Device-configuration changes. */
    data object DeviceConfig : SyncKind
}
