/*
 * Callers push frames of any type into offerFrame, read FaceClipEvent values from events, then
 * call close.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.face.FaceClipEvent

import kotlinx.coroutines.channels.ReceiveChannel

interface FaceIdentifySession {
    val events: ReceiveChannel<FaceClipEvent>

    fun offerFrame(frame: Any)

    fun close()
}
