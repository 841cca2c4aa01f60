package com.quavalia.core.data

import com.google.mlkit.vision.face.Face
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/* A callback to pass the face detection result to our outer code. */
private class FaceDetectionResultCallback(private val continuation: CancellableContinuation<List<Face>>) :
    (List<Face>) -> Unit {
    override fun invoke(detectedFaces: List<Face>) {
        // An empty list here looks the same as a failure, which also resumes with an empty list.
        continuation.resume(detectedFaces)
    }
}
