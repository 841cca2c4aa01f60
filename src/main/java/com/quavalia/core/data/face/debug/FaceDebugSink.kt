package com.quavalia.core.data.face.debug

import com.quavalia.core.domain.face.debug.FaceDebugClock
import com.quavalia.core.domain.face.debug.FaceDebugLook

/**
 * What callers need to feed a face debug record; [FaceDebugSession] implements it.
 */
interface FaceDebugSink {
    fun sessionFacts(
        cameraDirection: String,
        flashEnabled: Boolean,
        strictness: Double,
        spoofChecksActive: Boolean,
    )

    fun recordLook(look: FaceDebugLook)

    fun recordClock(clock: FaceDebugClock)

    /**
     * In FaceDebugSession, only the first call writes a file. Later calls, and records after it,
     * are ignored.
     */
    fun finish(closedBecause: String)
}
