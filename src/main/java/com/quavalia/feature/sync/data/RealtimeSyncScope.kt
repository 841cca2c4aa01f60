package com.quavalia.feature.sync.data

import com.quavalia.feature.sync.domain.RealtimeSignal

/** Decide whether this clock change can be applied inline or needs a fetch. */
fun RealtimeSignal.ClocksChanged.toClockAction(): RealtimeClockAction =
    inlineRecord?.let { RealtimeClockAction.ApplyInline(it) }
        ?: RealtimeClockAction.Pull(employeeId)

/**
 * Resolves what clock resync a set of changed record types requires, or `null` when no clock
 * resync is needed (e.g. changes confined to lookups or device config).
 *
 * - [SyncKind.Clocks] with `employeeId != null` stays **Only** (targeted).
 * - [SyncKind.Clocks] with `employeeId == null` gives **All**.
 * - [SyncKind.Employees] gives **All**.
 * - [SyncKind.Lookups] and [SyncKind.DeviceConfig] do **not** trigger a clock resync.
 */
fun resolveClockSyncScope(kinds: Set<SyncKind>): ClockSyncScope? {
    val employeesChanged = kinds.any { it is SyncKind.Employees }
    val clockKinds = kinds.filterIsInstance<SyncKind.Clocks>()
    // An empty set, or one holding only Lookups and DeviceConfig, gives null.
    if (!employeesChanged && clockKinds.isEmpty()) return null
    // A single null id widens the scope. For example, {Clocks("a"), Clocks(null)} gives All.
    val resyncAll = employeesChanged || clockKinds.any { it.employeeId == null }
    return if (resyncAll) {
        ClockSyncScope.All
    } else {
        // Duplicate ids collapse. For example, {Clocks("a"), Clocks("b")} gives Only({"a", "b"}),
        // which is never empty here.
        ClockSyncScope.Only(clockKinds.mapNotNull { it.employeeId }.toSet())
    }
}
