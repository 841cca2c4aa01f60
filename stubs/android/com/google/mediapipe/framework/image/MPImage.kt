// Stand-in for MediaPipe's com.google.mediapipe.framework.image.MPImage (tasks-vision is not
// served). Holds the bitmap the stand-in tasks read their pixels from.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/**
 * Has no getWidth or getHeight, unlike MediaPipe's MPImage.
 */
class MPImage internal constructor(internal val bitmap: Bitmap) : AutoCloseable {
    override fun close() {}
}
