package com.quavalia.feature.sync.domain

/**
 * Signals emitted by a [RealtimeSyncChannel].
 * Each signal describes a kind of change that happened on the backend.
 */
sealed interface RealtimeSignal {
    /** Employees changed. */
    data object EmployeesChanged : RealtimeSignal
    /** Lookups changed. */
    data object LookupsChanged : RealtimeSignal
    /**
     * Clock entries changed for [employeeId].
     * [inlineRecord] optionally carries the changed record.
     */
    data class ClocksChanged(val employeeId: String?, val inlineRecord: Any? = null) : RealtimeSignal
    /** Device configuration changed. */
    data object DeviceConfigChanged : RealtimeSignal
    /** The client should trigger a synchronization now. */
    data object SyncNow : RealtimeSignal
    /** The device has been deactivated. */
    data object Deactivated : RealtimeSignal
}
