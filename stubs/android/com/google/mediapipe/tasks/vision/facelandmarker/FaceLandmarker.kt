// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
// (tasks-vision is not served). It finds the largest skin-coloured region, its eyes and mouth
// (StandInVision), estimates the head's yaw and pitch from where the eyes sit in that region,
// and returns a 478-point mesh: a fixed 3D face template, shaped by the measured mouth and face
// size, turned by that pose and laid over the measured eyes. Same picture, same mesh.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.FaceFeatures
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.core.StandInVision
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds only landmarks; MediaPipe's result also carries blendshapes and transformation matrixes
 * when the options ask for them.
 */
class FaceLandmarkerResult internal constructor(private val faces: List<List<NormalizedLandmark>>) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = faces
}

class FaceLandmarker private constructor() : AutoCloseable {

    fun detect(image: MPImage): FaceLandmarkerResult {
        val bitmap = image.bitmap
        val pixels = StandInVision.pixels(bitmap)
        // Only the largest skin region is used, so there is never more than one face, whatever
        // setNumFaces asked for.
        val blob = StandInVision.skinBlobs(pixels, bitmap.width, bitmap.height).firstOrNull()
        val features = blob?.let { StandInVision.features(pixels, bitmap.width, it) }
            ?: return FaceLandmarkerResult(emptyList())
        return FaceLandmarkerResult(listOf(mesh(features, bitmap.width, bitmap.height)))
    }

    /**
     * The timestamp and running mode are ignored, whereas MediaPipe's detectForVideo needs VIDEO
     * mode and rising timestamps and throws otherwise.
     */
    fun detectForVideo(image: MPImage, timestampMs: Long): FaceLandmarkerResult = detect(image)

    override fun close() {}

    private fun mesh(f: FaceFeatures, width: Int, height: Int): List<NormalizedLandmark> {
        val eyeMidX = (f.rightEyeX + f.leftEyeX) / 2f
        val eyeMidY = (f.rightEyeY + f.leftEyeY) / 2f
        // Turning the head moves the eyes off the centre of the face region, tilting it moves them
        // up or down from 40 % of its height.
        val yaw = asin(((eyeMidX - f.box.centerX()) / (f.box.width() / 2f) * 1.6f).coerceIn(-0.95f, 0.95f))
        val pitch = asin((((f.box.top + 0.4f * f.box.height()) - eyeMidY) / f.box.height() * 3f).coerceIn(-0.95f, 0.95f))
        val eyeDistance = hypot(f.leftEyeX - f.rightEyeX, f.leftEyeY - f.rightEyeY)
        val scale = eyeDistance / (2f * EYE_X * cos(yaw)).coerceAtLeast(1e-3f)
        // The template takes the measured mouth position and width and the face's height below the
        // eyes, in eye-distance units, so different faces give different meshes.
        val mouthY = EYE_Y - (f.mouthY - eyeMidY) / scale / cos(pitch)
        val mouthHalf = (f.mouthHalfWidth / scale).coerceIn(0.8f, 3.5f)
        val chinY = EYE_Y - (f.box.bottom - eyeMidY) / scale / cos(pitch)
        val template = template(mouthY, mouthHalf, chinY)
        val rotated = template.map { rotate(it, yaw, pitch) }
        val eyeMid = rotate(floatArrayOf(0f, EYE_Y, EYE_Z), yaw, pitch)
        return rotated.map { p ->
            NormalizedLandmark.create(
                (eyeMidX + scale * (p[0] - eyeMid[0])) / width,
                (eyeMidY - scale * (p[1] - eyeMid[1])) / height,
                -scale * p[2] / width,
            )
        }
    }

    private fun rotate(p: FloatArray, yaw: Float, pitch: Float): FloatArray {
        val x1 = p[0] * cos(yaw) + p[2] * sin(yaw)
        val z1 = -p[0] * sin(yaw) + p[2] * cos(yaw)
        val y2 = p[1] * cos(pitch) - z1 * sin(pitch)
        val z2 = p[1] * sin(pitch) + z1 * cos(pitch)
        return floatArrayOf(x1, y2, z2)
    }

    /** 478 template points (x to the image's right, y up, z toward the camera). */
    private fun template(mouthY: Float, mouthHalf: Float, chinY: Float): List<FloatArray> {
        val top = 6.5f
        val points = Array(478) { i ->
            // Points outside the named parts spread over the face oval (golden-angle spiral).
            val r = sqrt((i + 0.5f) / 478f)
            val a = i * 2.39996f
            point(4.6f * r * cos(a), (top + chinY) / 2f + (top - chinY) / 2f * r * sin(a), chinY)
        }
        fun ring(indexes: IntArray, cx: Float, cy: Float, rx: Float, ry: Float) = indexes.forEachIndexed { k, index ->
            val a = 2.0 * Math.PI * k / indexes.size
            points[index] = point(cx + rx * cos(a).toFloat(), cy + ry * sin(a).toFloat(), chinY)
        }
        ring(RIGHT_EYE, -EYE_X, EYE_Y, 1.3f, 0.55f)
        ring(LEFT_EYE, EYE_X, EYE_Y, 1.3f, 0.55f)
        ring(RIGHT_BROW, -3.1f, 4.1f, 1.6f, 0.3f)
        ring(LEFT_BROW, 3.1f, 4.1f, 1.6f, 0.3f)
        ring(NOSE, 0f, 0.4f, 0.9f, 1.6f)
        ring(RIGHT_CHEEK, -3.4f, -1.2f, 1f, 1f)
        ring(LEFT_CHEEK, 3.4f, -1.2f, 1f, 1f)
        ring(FOREHEAD, 0f, 5.2f, 2.6f, 0.9f)
        ring(MOUTH, 0f, mouthY, mouthHalf, 0.6f)
        ring(INNER_LIP, 0f, mouthY, mouthHalf * 0.7f, 0.25f)
        points[33] = floatArrayOf(-4.445859f, 2.663991f, 3.173422f)
        points[133] = floatArrayOf(-1.856432f, 2.585245f, 3.757904f)
        points[362] = floatArrayOf(1.856432f, 2.585245f, 3.757904f)
        points[263] = floatArrayOf(4.445859f, 2.663991f, 3.173422f)
        points[1] = floatArrayOf(0f, -1.126865f, 7.475604f)
        points[159] = point(-EYE_X, EYE_Y + 0.5f, chinY)
        points[145] = point(-EYE_X, EYE_Y - 0.5f, chinY)
        points[386] = point(EYE_X, EYE_Y + 0.5f, chinY)
        points[374] = point(EYE_X, EYE_Y - 0.5f, chinY)
        points[468] = point(-EYE_X, EYE_Y, chinY)
        points[473] = point(EYE_X, EYE_Y, chinY)
        points[61] = point(-mouthHalf, mouthY, chinY)
        points[291] = point(mouthHalf, mouthY, chinY)
        points[0] = point(0f, mouthY + 0.6f, chinY)
        points[17] = point(0f, mouthY - 0.6f, chinY)
        points[13] = point(0f, mouthY + 0.2f, chinY)
        points[14] = point(0f, mouthY - 0.2f, chinY)
        points[10] = point(0f, top, chinY)
        points[152] = point(0f, chinY, chinY)
        return points.toList()
    }

    /** A point on the front of an ellipsoid face 10 wide, from the chin to 6.5 above. */
    private fun point(x: Float, y: Float, chinY: Float): FloatArray {
        val cy = (6.5f + chinY) / 2f
        val ry = (6.5f - chinY) / 2f
        val d = 1f - (x / 5f) * (x / 5f) - ((y - cy) / (ry + 0.5f)) * ((y - cy) / (ry + 0.5f))
        return floatArrayOf(x, y, 7.5f * sqrt(d.coerceAtLeast(0.02f)))
    }

    class FaceLandmarkerOptions private constructor() {
        internal lateinit var baseOptions: BaseOptions

        class Builder internal constructor() {
            private val options = FaceLandmarkerOptions()
            fun setBaseOptions(baseOptions: BaseOptions) = apply { options.baseOptions = baseOptions }
            /**
             * Running mode, face count and output flags are accepted and dropped, unlike
             * MediaPipe, which applies them.
             */
            fun setRunningMode(mode: RunningMode) = this
            fun setNumFaces(faces: Int) = this
            fun setOutputFaceBlendshapes(output: Boolean) = this
            fun setOutputFacialTransformationMatrixes(output: Boolean) = this
            fun build() = options
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        private const val EYE_X = 3.15f
        private const val EYE_Y = 2.62f
        private const val EYE_Z = 3.47f

        private val LEFT_EYE = intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 466, 388, 387, 386, 385, 384, 398)
        private val RIGHT_EYE = intArrayOf(33, 7, 163, 144, 145, 153, 154, 155, 133, 246, 161, 160, 159, 158, 157, 173)
        private val LEFT_BROW = intArrayOf(276, 283, 282, 295, 285, 300, 293, 334, 296, 336)
        private val RIGHT_BROW = intArrayOf(46, 53, 52, 65, 55, 70, 63, 105, 66, 107)
        private val NOSE = intArrayOf(2, 4, 5, 6, 19, 94, 97, 98, 168, 195, 197, 326, 327)
        private val LEFT_CHEEK = intArrayOf(280, 330, 345, 346, 347, 352, 376, 411, 425)
        private val RIGHT_CHEEK = intArrayOf(50, 101, 116, 117, 118, 123, 147, 187, 205)
        private val FOREHEAD = intArrayOf(67, 69, 103, 104, 108, 109, 151, 299, 333, 337, 338, 297, 332)
        private val MOUTH = intArrayOf(146, 91, 181, 84, 314, 405, 321, 375, 185, 40, 39, 37, 267, 269, 270, 409)
        private val INNER_LIP = intArrayOf(78, 80, 81, 82, 87, 88, 95, 178, 191, 308, 310, 311, 312, 317, 318, 324, 402, 415)

        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker {
            StandInVision.requireModel(context, options.baseOptions)
            return FaceLandmarker()
        }
    }
}
