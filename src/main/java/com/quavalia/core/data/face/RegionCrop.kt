package com.quavalia.core.data.face

/** An integer crop rectangle. */
data class RegionCrop(val left: Int, val top: Int, val right: Int, val bottom: Int)
