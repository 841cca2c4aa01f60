package com.quavalia.core.domain.face

import java.util.concurrent.atomic.AtomicReference

/**
 * Latest-wins hand-off of the newest value between threads.
 *
 * [offer] and [poll] may safely race from different threads. Frames do not queue: an unclaimed
 * frame is replaced by the next one, so the reader only ever sees the most recent one.
 */
class LatestFrameMailbox<T> {
    /**
     * Holds at most one frame; getAndSet makes the take atomic, so two pollers never receive the
     * same frame.
     */
    private val slot = AtomicReference<T?>(null)

    /** Replaces any unclaimed frame. Returns immediately; never blocks. */
    fun offer(frame: T) = slot.set(frame)

    /** Takes the current frame, leaving the mailbox empty; null when nothing is waiting. */
    fun poll(): T? = slot.getAndSet(null)
}
