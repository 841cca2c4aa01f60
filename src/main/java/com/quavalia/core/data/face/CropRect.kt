package com.quavalia.core.data.face

/** Integer crop rectangle in pixels; [right] and [bottom] are exclusive. */
internal data class CropRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
