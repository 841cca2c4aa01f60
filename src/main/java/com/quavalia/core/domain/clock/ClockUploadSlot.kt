package com.quavalia.core.domain.clock

/** Per-slot acknowledgement from the server after an upload. */
sealed interface ClockUploadSlot {
    /** Server accepted this slot; [serverId] is the server's ID for the clock. */
    data class Accepted(val serverId: String) : ClockUploadSlot

    /** Server refused this slot. */
    data class Refused(val code: String, val serverState: ClockServerState) : ClockUploadSlot
}
