/*
 * Recycles the wrapped bitmap on release, but only if it is owned and not yet recycled.
 */
package com.quavalia.core.data.face

import android.graphics.Bitmap

internal class OwnedBitmap(val bitmap: Bitmap, private val owned: Boolean) {
    fun release() {
        if (owned && !bitmap.isRecycled) bitmap.recycle()
    }
}
