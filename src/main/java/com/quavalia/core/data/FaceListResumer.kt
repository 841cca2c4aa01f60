/*
 * Resumes a suspended continuation with the face-detection result and passes null through
 * unchanged; its function shape matches SuccessListenerAdapter's parameter.
 */
package com.quavalia.core.data

import com.google.mlkit.vision.face.Face

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class FaceListResumer(private val continuation: CancellableContinuation<List<Face>?>) : (List<Face>?) -> Unit {
    override operator fun invoke(result: List<Face>?) {
        continuation.resume(result)
    }
}
