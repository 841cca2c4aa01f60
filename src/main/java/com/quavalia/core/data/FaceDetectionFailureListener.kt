package com.quavalia.core.data

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.face.Face
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/* A listener that resumes with an empty face list when face detection fails. */
private class FaceDetectionFailureListener(private val continuation: CancellableContinuation<List<Face>>) :
    OnFailureListener {
    override fun onFailure(exception: Exception) {
        // The exception is discarded, so callers see a failed detection as a result with no faces.
        continuation.resume(emptyList())
    }
}
