// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.containers.NormalizedLandmark
// (tasks-vision is not served).
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark internal constructor(
    private val x: Float,
    private val y: Float,
    private val z: Float,
) {
    fun x() = x
    fun y() = y
    fun z() = z
    /**
     * This stub has no presence(), unlike MediaPipe's landmark.
     */
    fun visibility(): Optional<Float> = Optional.empty()

    companion object {
        @JvmStatic fun create(x: Float, y: Float, z: Float) = NormalizedLandmark(x, y, z)
    }
}
