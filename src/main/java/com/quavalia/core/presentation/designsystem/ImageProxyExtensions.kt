package com.quavalia.core.presentation.designsystem

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy

/**
 * Extension function to convert an ImageProxy into a correctly rotated/mirrored Bitmap.
 */
fun ImageProxy.toCustomBitmap(lensFacing: Int): Bitmap {
    val bitmap = this.toBitmap()
    val matrix = Matrix()
    // Rotating by rotationDegrees turns the camera frame upright.
    matrix.postRotate(imageInfo.rotationDegrees.toFloat())

    // Mirror the image horizontally around its centre for the front camera
    if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
        matrix.postScale(-1f, 1f, width / 2f, height / 2f)
    }

    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    // createBitmap may return the source bitmap itself, so recycle only when a new one was
    // created.
    if (rotatedBitmap != bitmap) {
        bitmap.recycle()
    }
    return rotatedBitmap
}
