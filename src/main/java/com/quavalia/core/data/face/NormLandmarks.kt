package com.quavalia.core.data.face

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/**
 * Landmark coordinates copied once into parallel float arrays, so later reads
 * are plain field reads.
 */
internal class NormLandmarks(
    val x: FloatArray,
    val y: FloatArray,
    val z: FloatArray,
    val visibility: Array<Float?>,
) {
    /** True when any landmark carries a visibility value. */
    val hasVisibility: Boolean = visibility.any { it != null }

    /**
     * Scales a normalized value to pixels: x 0.25 in a 640-wide image is 160.
     */
    fun imageX(index: Int, width: Int) = x[index] * width
    fun imageY(index: Int, height: Int) = y[index] * height

    /** MediaPipe's depth coordinate also uses the image width as its unit. */
    fun imageZ(index: Int, width: Int) = z[index] * width

    companion object {
        /**
         * The arrays are sized to the list, so an empty list gives empty arrays and hasVisibility
         * false.
         */
        fun from(landmarks: List<NormalizedLandmark>): NormLandmarks {
            val n = landmarks.size
            val x = FloatArray(n)
            val y = FloatArray(n)
            val z = FloatArray(n)
            val visibility = arrayOfNulls<Float>(n)
            for (i in 0 until n) {
                val lm = landmarks[i]
                x[i] = lm.x()
                y[i] = lm.y()
                z[i] = lm.z()
                // Slots stay null when a landmark has no visibility, which keeps a missing value
                // apart from zero.
                lm.visibility().ifPresent { visibility[i] = it }
            }
            return NormLandmarks(x, y, z, visibility)
        }
    }
}
