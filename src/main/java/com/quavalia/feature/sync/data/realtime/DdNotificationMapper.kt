package com.quavalia.feature.sync.data.realtime

import com.quavalia.feature.sync.domain.RealtimeSignal

/**
 * Maps a wire notification to the cross-module [RealtimeSignal], or `null` for
 * any `type` we don't recognise.
 *
 * `null` for unknown types — **not** a synthesized signal: the server may grow
 * new `type` strings and an old client simply ignores them.
 */
internal fun DdNotificationDto.toSignalOrNull(): RealtimeSignal? = when (type) {
    "LookupsChanged" -> RealtimeSignal.LookupsChanged
    "EmployeesChanged" -> RealtimeSignal.EmployeesChanged
    // Used only as a "pull clocks now" trigger, so no range is passed.
    "ClocksChanged" -> RealtimeSignal.ClocksChanged(null)
    "SyncNow" -> RealtimeSignal.SyncNow
    "DeviceConfigChanged" -> RealtimeSignal.DeviceConfigChanged
    "Deactivated" -> RealtimeSignal.Deactivated
    else -> null // unknown type — ignore (forward-compat)
}
