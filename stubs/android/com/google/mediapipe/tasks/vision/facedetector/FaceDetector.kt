// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.facedetector.FaceDetector
// (tasks-vision is not served): one detection per skin-coloured region of face size.
package com.google.mediapipe.tasks.vision.facedetector

import android.content.Context
import android.graphics.RectF
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.StandInVision

class Detection internal constructor(private val box: RectF) {
    fun boundingBox(): RectF = box
}

class FaceDetectorResult internal constructor(private val detections: List<Detection>) {
    fun detections(): List<Detection> = detections
}

class FaceDetector private constructor() : AutoCloseable {

    fun detect(image: MPImage): FaceDetectorResult {
        val bitmap = image.bitmap
        val pixels = StandInVision.pixels(bitmap)
        return FaceDetectorResult(StandInVision.skinBlobs(pixels, bitmap.width, bitmap.height).map { Detection(it.box) })
    }

    override fun close() {}

    class FaceDetectorOptions private constructor() {
        internal lateinit var baseOptions: BaseOptions

        class Builder internal constructor() {
            private val options = FaceDetectorOptions()
            fun setBaseOptions(baseOptions: BaseOptions) = apply { options.baseOptions = baseOptions }
            /**
             * Running mode and confidence are ignored here, whereas MediaPipe's detector checks
             * each call against the running mode and drops detections below the confidence.
             */
            fun setRunningMode(mode: RunningMode) = this
            fun setMinDetectionConfidence(confidence: Float) = this
            fun build() = options
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceDetectorOptions): FaceDetector {
            StandInVision.requireModel(context, options.baseOptions)
            return FaceDetector()
        }
    }
}
