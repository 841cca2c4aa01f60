/*
 * Play services failure listener that drops the exception and resumes the suspended face-detection
 * continuation with an empty list, so the waiting caller sees no faces.
 */
package com.quavalia.core.data

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.face.Face

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class FaceListFailureListener(private val continuation: CancellableContinuation<List<Face>?>) : OnFailureListener {
    override fun onFailure(e: Exception) {
        continuation.resume(listOf())
    }
}
