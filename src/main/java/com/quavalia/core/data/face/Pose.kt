package com.quavalia.core.data.face

/** The head's yaw and pitch. */
internal data class Pose(val yaw: Float, val pitch: Float)
