/*
 * Hands frames from a producer thread to a consumer through one atomic slot, so at most one
 * unconsumed bitmap is ever held.
 */
package com.quavalia.core.data.face

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicReference

/**
 * Latest-wins hand-off of camera frames: a frame not yet taken is recycled when a newer one
 * replaces it or when the mailbox is drained.
 */
class BitmapMailbox {
    private val slot = AtomicReference<Bitmap?>(null)

    fun offer(frame: Bitmap) {
        // The identity check keeps a frame offered twice from recycling itself.
        slot.getAndSet(frame)?.let { if (it !== frame && !it.isRecycled) it.recycle() }
    }

    /**
     * Taking a frame empties the slot, so the mailbox never recycles it afterwards.
     */
    fun poll(): Bitmap? = slot.getAndSet(null)

    fun drain() {
        slot.getAndSet(null)?.let { if (!it.isRecycled) it.recycle() }
    }
}
