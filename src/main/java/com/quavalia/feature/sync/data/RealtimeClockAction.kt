package com.quavalia.feature.sync.data

/**
 * What realtime processing should do for a single [RealtimeSignal.ClocksChanged].
 *
 * - [ApplyInline] : the signal carries the changed record inline, so it can be applied directly.
 * - [Pull]        : the signal carries no record — fetch the clocks of the given employee (or of
 *   all employees when the signal carries no employee id).
 */
sealed interface RealtimeClockAction {
    /**
     * record is typed Any, so whoever applies it must check its type. A non-null inline record
     * always wins over pulling.
     */
    data class ApplyInline(val record: Any) : RealtimeClockAction
    data class Pull(val employeeId: String?) : RealtimeClockAction
}
