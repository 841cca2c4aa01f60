package com.quavalia.core.data.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock

import com.quavalia.core.domain.face.BoxPresence
import com.quavalia.core.domain.face.FacePipelineConstants
import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.maskOutsideFaceOval
import com.quavalia.core.domain.face.normaliseFaceLuma
import com.quavalia.core.domain.face.shouldKeepFrame
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil

import timber.log.Timber

/**
 * Owns the MediaPipe face tasks, the TFLite encoders and the anti-spoof models, running them
 * on dedicated background threads. Public calls block until their work has finished.
 */
internal class FaceModels(context: Context) : AutoCloseable {

    /**
     * Volatile because callers read it on their own threads before any lock is taken.
     */
    @Volatile
    private var closed = false

    val isClosed: Boolean
        get() = closed

    private val appContext = context.applicationContext
    private val lock = Any()
    private val thread = HandlerThread("face-models").apply { start() }
    private val handler = Handler(thread.looper)

    private lateinit var detector: FaceDetector
    private lateinit var landmarker: FaceLandmarker
    /** Separate IMAGE-mode instance for reference photos. */
    private var stillLandmarker: FaceLandmarker? = null
    private lateinit var encoder: Interpreter
    private var gpuLandmarker = false
    private var lastVideoTimestampMs = 0L
    private var tracking = false
    private var trackedFrames = 0

    // Reused direct buffers for the whole-face encoder.
    private val encoderInput = ByteBuffer
        .allocateDirect(112 * 112 * 3 * 4)
        .order(ByteOrder.nativeOrder())
    /**
     * Shared output buffer of the whole-face encoder, used only on the model thread under lock.
     */
    private val encoderOutput = Array(1) { FloatArray(192) }

    // ---- Background part encoder --------------------------------------------
    private val encoderThread = HandlerThread("face-encoder").apply { start() }
    private val encoderHandler = Handler(encoderThread.looper)
    private val encodeLock = Any()
    @Volatile
    private var encodeGeneration = 0
    /**
     * Queue, running job and ready map are guarded by encodeLock.
     */
    private val queuedEncodes = ArrayDeque<PartEncodeJob>()
    private var runningEncode: PartEncodeJob? = null
    private val readyEncodes = hashMapOf<Int, MutableMap<FaceRegion, FloatArray>>()
    private val partInput = ByteBuffer
        .allocateDirect(112 * 112 * 3 * 4)
        .order(ByteOrder.nativeOrder())
    private val partOutput = Array(1) { FloatArray(192) }
    private lateinit var partEncoder: Interpreter

    // ---- Anti-spoof ----------------------------------------------------------
    private var antiSpoof: List<AntiSpoofScaleModel> = emptyList()
    private val antiSpoofBuffer = ByteBuffer
        .allocateDirect(80 * 80 * 3 * 4)
        .order(ByteOrder.nativeOrder())

    /**
     * Constructor failure quits both threads before rethrowing so no looper outlives an unusable
     * instance. Anti-spoof or part-encoder failure only disables that feature.
     */
    init {
        // The landmark tables must keep these exact sizes, and the 20 inner-lip indices must be
        // distinct.
        check(INNER_LIP_LANDMARKS.size == 20)
        check(INNER_LIP_LANDMARKS.toSet().size == 20)
        check(SHAPE_LANDMARK_INDICES.size == 448)
        try {
            onModelThread {
                synchronized(lock) { loadLocked() }
            }
            loadAntiSpoof()
            try {
                onEncoderThread { partEncoder = createEncoder() }
            } catch (error: Throwable) {
                // Part descriptors then fall back to [encodeStored].
                Timber.w(error, "Background part encoder unavailable")
            }
        } catch (error: Throwable) {
            encoderThread.quitSafely()
            thread.quitSafely()
            throw error
        }
    }

    /**
     * Real-class probability from the anti-spoof models for [faceBox], combined across every
     * loaded crop scale. Runs on the model thread. Returns null when closed, when no anti-spoof
     * model is loaded, or when the bitmap or box is too small.
     */
    fun antiSpoofRealScore(bitmap: Bitmap, faceBox: RectF): Float? = onModelThread {
        synchronized(lock) {
            if (closed || antiSpoof.isEmpty()) return@onModelThread null
            // Bitmaps under 2 × 2 and boxes under one pixel are refused before any crop is made.
            if (bitmap.isRecycled || bitmap.width < 2 || bitmap.height < 2) return@onModelThread null
            if (faceBox.width() < 1f || faceBox.height() < 1f) return@onModelThread null
            val outputs = antiSpoof.map { model -> runAntiSpoof(model, bitmap, faceBox) }
            combinedRealScore(outputs)
        }
    }

    /** Analyse one frame on the model thread. */
    fun measure(
        bitmap: Bitmap,
        previous: FaceMeasurement? = null,
        encodeParts: Boolean = false,
    ): FaceMeasurement = onModelThread {
        synchronized(lock) { measureLocked(bitmap, previous, encodeParts) }
    }

    /**
     * Whole-face descriptor from the measurement's shading-aligned frame, or null when it
     * cannot be encoded.
     */
    fun encodeWholeFace(measurement: FaceMeasurement): FloatArray? = onModelThread {
        synchronized(lock) {
            if (closed || !::encoder.isInitialized) return@onModelThread null
            val aligned = measurement.alignedShaded
            // Only a full 192 × 192 aligned frame is encoded.
            if (aligned.size != 192 * 192) {
                return@onModelThread null
            }
            encodeRegion(
                aligned,
                CropRect(
                    0,
                    0,
                    192,
                    192,
                ),
            )
        }
    }

    /**
     * Whole-face descriptor from a reference photo.
     * Uses IMAGE-mode MediaPipe and the same encoder path as live frames.
     */
    fun embedReferenceJpeg(jpeg: ByteArray): FloatArray? {
        // A closed instance is refused before the JPEG is decoded. The decoded bitmap belongs to
        // this method and is recycled in the finally block.
        if (closed || jpeg.isEmpty()) return null
        val bitmap = BitmapFactory.decodeByteArray(
            jpeg,
            0,
            jpeg.size,
        ) ?: return null
        return try {
            onModelThread {
                synchronized(lock) {
                    if (closed) return@onModelThread null
                    embedStillLocked(bitmap)
                }
            }
        } catch (error: Exception) {
            Timber.w(error, "Reference face was not embedded")
            null
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    fun canEncodeStored(measurement: FaceMeasurement): Boolean =
        measurement.alignedShaded.size == 192 * 192 &&
            measurement.alignedRegionBounds.isNotEmpty()

    /** Encode only [regions] from the measurement's stored shading-aligned frame. */
    fun encodeStored(measurement: FaceMeasurement, regions: Set<FaceRegion>): FaceMeasurement =
        onModelThread {
            synchronized(lock) {
                if (closed) throw IllegalStateException("FaceModels is closed")
                val aligned = measurement.alignedShaded
                // An unencodable measurement comes back unchanged, including any descriptors it
                // already had.
                if (!canEncodeStored(measurement)) return@onModelThread measurement
                val parts = LinkedHashMap<FaceRegion, FloatArray>()
                for ((region, rect) in measurement.alignedRegionBounds) {
                    if (region !in regions) continue
                    parts[region] = encodeRegion(
                        aligned,
                        CropRect(rect.left, rect.top, rect.right, rect.bottom),
                    )
                }
                measurement.copy(partDescriptors = parts)
            }
        }

    /** Drops queued part encodes whose (token, region) pair is not in [wanted]. */
    fun retainPartEncodes(wanted: Set<Pair<Int, FaceRegion>>) {
        synchronized(encodeLock) {
            // Matching is by (token, region) pair equality. The running job and ready results are
            // untouched.
            queuedEncodes.removeAll { it.token to it.region !in wanted }
        }
    }

    /**
     * Queues a background encode of [region] for [token] unless it is already ready,
     * running or queued.
     */
    fun enqueuePartEncode(token: Int, measurement: FaceMeasurement, region: FaceRegion) {
        if (closed || !::partEncoder.isInitialized) return
        synchronized(encodeLock) {
            // The return inside the inline synchronized block leaves the function and releases the
            // lock. A region already ready for this token is not re-queued.
            readyEncodes[token]?.let { if (region in it) return }
            runningEncode?.let { running ->
                if (running.token == token && running.region == region) return
            }
            if (queuedEncodes.any { it.token == token && it.region == region }) return
            queuedEncodes.addLast(
                PartEncodeJob(
                    token = token,
                    measurement = measurement,
                    region = region,
                    generation = encodeGeneration,
                ),
            )
        }
        // Posted outside the lock. A drain that finds the queue already emptied simply returns.
        encoderHandler.post { drainPartEncodes() }
    }

    fun discardPartEncodes() {
        synchronized(encodeLock) {
            // Bumping the generation also invalidates the job currently running; its result is
            // dropped when it finishes.
            encodeGeneration++
            queuedEncodes.clear()
            readyEncodes.clear()
        }
    }

    /**
     * Collect background part descriptors, encoding any missing region synchronously.
     * Without a background encoder the regions are encoded through [encodeStored].
     */
    fun awaitPartDescriptors(
        token: Int,
        measurement: FaceMeasurement,
        regions: Set<FaceRegion>,
    ): Map<FaceRegion, FloatArray> {
        // Without a part encoder, regions are encoded on the model thread through the whole-face
        // encoder.
        if (closed || !::partEncoder.isInitialized) {
            return encodeStored(measurement, regions).partDescriptors
        }
        return onEncoderThread {
            // Finishes every queued job first. This is inline because we are on the encoder
            // thread, so readyEncodes is complete before the lookup. Drains posted earlier then
            // find the queue empty.
            drainPartEncodes()
            val out = LinkedHashMap<FaceRegion, FloatArray>()
            // Copied under the lock so encoding below never holds encodeLock.
            val ready = synchronized(encodeLock) { readyEncodes[token]?.toMap().orEmpty() }
            for (region in regions) {
                val existing = ready[region]
                if (existing != null) {
                    out[region] = existing
                    continue
                }
                // Regions without stored bounds are skipped, so the result can hold fewer regions
                // than requested.
                val rect = measurement.alignedRegionBounds[region] ?: continue
                out[region] = runPartEncoder(
                    measurement.alignedShaded,
                    CropRect(rect.left, rect.top, rect.right, rect.bottom),
                )
            }
            out
        }
    }

    private fun drainPartEncodes() {
        while (!closed) {
            val job = synchronized(encodeLock) {
                // Returning here leaves the lock and ends the drain once the queue is empty.
                if (queuedEncodes.isEmpty()) return
                queuedEncodes.removeAt(0).also { runningEncode = it }
            }
            // Jobs queued before the last discardPartEncodes carry an older generation and are
            // dropped without encoding.
            if (job.generation != encodeGeneration) {
                synchronized(encodeLock) {
                    if (runningEncode === job) runningEncode = null
                }
                continue
            }
            val rect = job.measurement.alignedRegionBounds[job.region]
            if (rect == null) {
                synchronized(encodeLock) {
                    if (runningEncode === job) runningEncode = null
                }
                continue
            }
            val descriptor = try {
                runPartEncoder(
                    job.measurement.alignedShaded,
                    CropRect(rect.left, rect.top, rect.right, rect.bottom),
                )
            } catch (error: Throwable) {
                Timber.w(error, "Face part encode failed")
                synchronized(encodeLock) {
                    if (runningEncode === job) runningEncode = null
                }
                continue
            }
            synchronized(encodeLock) {
                if (runningEncode === job) runningEncode = null
                // A discard that happened while this job was encoding still wins: the descriptor
                // is thrown away, not stored under the new generation.
                if (job.generation != encodeGeneration) return@synchronized
                readyEncodes.getOrPut(job.token) { LinkedHashMap() }[job.region] = descriptor
            }
        }
    }

    /**
     * Load order is detector, encoder, landmarker. Each failure closes what was already built
     * before rethrowing.
     */
    private fun loadLocked() {
        detector = createDetector()
        encoder = try {
            createEncoder()
        } catch (error: Throwable) {
            detector.close()
            throw error
        }
        landmarker = try {
            try {
                // gpuLandmarker records the delegate that actually worked, and the rebuild after a
                // detection failure reuses it.
                buildLandmarker(Delegate.GPU).also { gpuLandmarker = true }
            } catch (error: Throwable) {
                Timber.w(error, "Face landmarker GPU unavailable")
                gpuLandmarker = false
                buildLandmarker(Delegate.CPU)
            }
        } catch (error: Throwable) {
            encoder.close()
            detector.close()
            throw error
        }
        Timber.i(
            "Face landmarker ready on %s",
            if (gpuLandmarker) "GPU" else "CPU",
        )
    }

    private fun measureLocked(
        bitmap: Bitmap,
        previous: FaceMeasurement?,
        encodeParts: Boolean,
    ): FaceMeasurement {
        if (closed) throw IllegalStateException("FaceModels is closed")
        if (bitmap.width <= 0 || bitmap.height <= 0) return absent(BoxPresence.None)

        // While tracking, the detector only re-checks for other faces every fourth frame.
        val inspectForBystander = !tracking || trackedFrames % 4 == 0
        if (inspectForBystander) {
            val count = faceCount(bitmap)
            if (count > 1) {
                tracking = false
                trackedFrames = 0
                return absent(BoxPresence.Many)
            }
            // Zero detections while tracking still falls through to the landmarker, which can keep
            // the previous box.
            if (count == 0 && !tracking) return absent(BoxPresence.None)
        }

        val result = measureOne(bitmap, previous, encodeParts)
        val usable = result.presence == BoxPresence.One &&
            result.shape.isNotEmpty()
        if (usable) {
            tracking = true
            trackedFrames++
        } else {
            tracking = false
            trackedFrames = 0
        }
        return result
    }

    private fun faceCount(bitmap: Bitmap): Int {
        // Counting runs on a copy with a 320 long side; release frees it even when detection
        // throws.
        val idle = bitmap.prepare(320)
        return try {
            idle.bitmap.withImage { detector.detect(it).detections().size }
        } finally {
            idle.release()
        }
    }

    /**
     * Runs on the calling thread and touches no model.
     */
    fun encodeAvatar(bitmap: Bitmap, faceBox: RectF): ByteArray {
        require(bitmap.width > 0 && bitmap.height > 0)
        val faceWidth = abs(faceBox.width())
        val faceHeight = abs(faceBox.height())
        val padding = 0.30f
        // Each side is padded by 30 %, giving 1.6 × the larger face dimension, capped at the
        // shorter bitmap side. A 200 × 250 box gives max(320, 400) = 400.
        var side = max(
            faceWidth + 2f * faceWidth * padding,
            faceHeight + 2f * faceHeight * padding,
        ).coerceAtMost(min(bitmap.width, bitmap.height).toFloat())
        if (side < 1f) side = 1f
        // Moves the centre so the square stays inside the bitmap. side ≤ min(width, height), so
        // the range is never empty.
        val centerX = faceBox.centerX().coerceIn(side / 2f, bitmap.width - side / 2f)
        val centerY = faceBox.centerY().coerceIn(side / 2f, bitmap.height - side / 2f)
        var left = floor(centerX - side / 2f).toInt()
        var top = floor(centerY - side / 2f).toInt()
        var cropSide = floor(side).toInt().coerceAtLeast(1)
        // Guards against rounding from floor pushing the crop past an edge.
        if (left < 0) left = 0
        if (top < 0) top = 0
        if (left + cropSide > bitmap.width) cropSide = bitmap.width - left
        if (top + cropSide > bitmap.height) cropSide = bitmap.height - top
        cropSide = min(cropSide, min(bitmap.width - left, bitmap.height - top)).coerceAtLeast(1)

        val crop = Bitmap.createBitmap(bitmap, left, top, cropSide, cropSide)
        val scaled = if (cropSide == 512) {
            crop
        } else {
            Bitmap.createScaledBitmap(crop, 512, 512, true)
        }
        val output = ByteArrayOutputStream()
        try {
            check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, output))
            return output.toByteArray()
        } finally {
            // createBitmap can return the source itself, so only distinct bitmaps are recycled and
            // the caller's is never freed.
            if (scaled !== crop) scaled.recycle()
            if (crop !== bitmap) crop.recycle()
        }
    }

    override fun close() {
        // Set first so calls arriving during shutdown see closed and bail out before touching
        // models that are about to be released.
        closed = true
        discardPartEncodes()
        // The part encoder is closed on its own thread, after any running encode has returned, and
        // before that thread quits.
        onEncoderThread {
            if (::partEncoder.isInitialized) partEncoder.close()
        }
        encoderThread.quitSafely()
        // Model-thread resources are released under the same lock every inference holds, so none
        // is closed mid-run.
        onModelThread {
            synchronized(lock) {
                for (model in antiSpoof) model.interpreter.close()
                antiSpoof = emptyList()
                if (::encoder.isInitialized) encoder.close()
                if (::landmarker.isInitialized) landmarker.close()
                stillLandmarker?.close()
                stillLandmarker = null
                if (::detector.isInitialized) detector.close()
            }
        }
        thread.quitSafely()
    }

    /**
     * IMAGE-mode still embed: downscale long side to 640, MediaPipe once, shading crop,
     * whole-face encoder. Does not touch [detector], video tracking, or [gpuLandmarker].
     */
    private fun embedStillLocked(bitmap: Bitmap): FloatArray? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val analysis = bitmap.prepare(640)
        return try {
            val faces = try {
                analysis.bitmap.withImage { stillLandmarker().detect(it).faceLandmarks() }
            } catch (error: Exception) {
                Timber.w(error, "Reference face landmarker failed")
                return null
            }
            // Fewer than 468 landmarks cannot be used, because later steps index up to landmark
            // 467.
            if (faces.isEmpty() ||
                faces[0].size < 468
            ) {
                return null
            }
            val norm = NormLandmarks.from(faces[0])
            val pixels = bitmapPixels(analysis.bitmap)
            val faceBox = landmarkBox(norm, analysis.bitmap.width, analysis.bitmap.height)
            val frame = fromLandmarks(
                pixels = pixels,
                width = analysis.bitmap.width,
                height = analysis.bitmap.height,
                norm = norm,
                faceBox = faceBox,
                previous = null,
                encodeParts = false,
            )
            val aligned = frame.alignedShaded
            if (aligned.size != 192 * 192) {
                return null
            }
            encodeRegion(
                aligned,
                CropRect(
                    0,
                    0,
                    192,
                    192,
                ),
            )
        } finally {
            analysis.release()
        }
    }

    /**
     * Built lazily on first use and cached. It stays on CPU and apart from the VIDEO landmarker so
     * its timestamps and delegate are unaffected.
     */
    private fun stillLandmarker(): FaceLandmarker {
        stillLandmarker?.let { return it }
        return FaceLandmarker.createFromOptions(
            appContext,
            FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath("face/face_landmarker.task")
                        .setDelegate(Delegate.CPU)
                        .build(),
                )
                .setRunningMode(RunningMode.IMAGE)
                .setNumFaces(1)
                .setOutputFaceBlendshapes(false)
                .setOutputFacialTransformationMatrixes(false)
                .build(),
        ).also { stillLandmarker = it }
    }

    private fun measureOne(
        bitmap: Bitmap,
        previous: FaceMeasurement?,
        encodeParts: Boolean,
    ): FaceMeasurement {
        val analysis = bitmap.prepare(640)
        return try {
            var pixels = IntArray(0)
            var scaledWidth = 0
            var scaledHeight = 0
            // Width, height and pixels are read inside the callback so they come from the same
            // analysis bitmap the landmarks were computed on.
            val faces = detectLandmarks(analysis.bitmap) { detected ->
                scaledWidth = analysis.bitmap.width
                scaledHeight = analysis.bitmap.height
                pixels = bitmapPixels(analysis.bitmap)
                detected
            }
            if (faces.isEmpty() || faces[0].size < 468) {
                val box = previous?.faceBox
                // While tracking, a frame with no usable landmarks keeps the previous box, so one
                // missed frame does not drop the face.
                return if (tracking && box != null) {
                    boxOnly(RectF(box), previous)
                } else {
                    absent(BoxPresence.None)
                }
            }
            val norm = NormLandmarks.from(faces[0])
            // The box is scaled to the source bitmap, while every other measure below uses the
            // downscaled analysis size. Landmarks are normalised, so both scales come from the
            // same points.
            val faceBox = landmarkBox(norm, bitmap.width, bitmap.height)
            fromLandmarks(
                pixels = pixels,
                width = scaledWidth,
                height = scaledHeight,
                norm = norm,
                faceBox = faceBox,
                previous = previous,
                encodeParts = encodeParts,
            )
        } finally {
            analysis.release()
        }
    }

    /**
     * Runs the video landmarker inside [withImage] so results are read before the image is
     * closed; on failure the landmarker is rebuilt once and the frame retried.
     */
    private fun detectLandmarks(
        bitmap: Bitmap,
        readBeforeClose: (List<List<NormalizedLandmark>>) -> List<List<NormalizedLandmark>>,
    ): List<List<NormalizedLandmark>> {
        try {
            return bitmap.withImage { image ->
                readBeforeClose(
                    landmarker.detectForVideo(image, nextTimestamp()).faceLandmarks(),
                )
            }
        } catch (error: Exception) {
            Timber.w(error, "Face landmarker reset")
            landmarker.close()
            // Only one rebuild and retry; a second failure propagates to the caller.
            landmarker = buildLandmarker(if (gpuLandmarker) Delegate.GPU else Delegate.CPU)
            // The fresh landmarker has seen no timestamps, so the counter restarts from the clock.
            lastVideoTimestampMs = 0L
            return bitmap.withImage { image ->
                readBeforeClose(
                    landmarker.detectForVideo(image, nextTimestamp()).faceLandmarks(),
                )
            }
        }
    }

    /**
     * VIDEO-mode detection rejects timestamps that do not increase, so two frames in the same
     * millisecond get consecutive stamps: a clock reading of 1000 twice yields 1000 and then 1001.
     */
    private fun nextTimestamp(): Long {
        val now = SystemClock.elapsedRealtime()
        lastVideoTimestampMs = if (now > lastVideoTimestampMs) {
            now
        } else {
            lastVideoTimestampMs + 1
        }
        return lastVideoTimestampMs
    }

    /** Runs [block] on the encoder thread, inline when already on it, otherwise posting and waiting. */
    private fun <T> onEncoderThread(block: () -> T): T {
        // Inline on the encoder thread for the same reason: awaitPartDescriptors and close reach
        // here from code that may already run on it.
        if (Looper.myLooper() == encoderThread.looper) return block()
        return postAndGet(encoderHandler, block)
    }

    private fun <T> onModelThread(block: () -> T): T {
        // Runs inline when already on the model thread, because posting to its own looper and then
        // blocking on the result would never return.
        if (Looper.myLooper() == thread.looper) return block()
        return postAndGet(handler, block)
    }

    private fun <T> postAndGet(target: Handler, block: () -> T): T {
        val result = CompletableFuture<T>()
        target.post {
            try {
                result.complete(block())
            } catch (error: Throwable) {
                result.completeExceptionally(error)
            }
        }
        try {
            return result.get()
        } catch (error: ExecutionException) {
            // The worker's own exception is rethrown, so callers see it rather than the
            // ExecutionException wrapper.
            throw error.cause ?: error
        }
    }

    private fun fromLandmarks(
        pixels: IntArray,
        width: Int,
        height: Int,
        norm: NormLandmarks,
        faceBox: RectF,
        previous: FaceMeasurement?,
        encodeParts: Boolean,
    ): FaceMeasurement {
        val interPupil = interEyePx(norm, width, height)
        val pose = yawPitch(norm, width, height)

        val trackXy = FloatArray(TRACK_LANDMARKS.size * 2)
        val trackXyz = FloatArray(TRACK_LANDMARKS.size * 3)
        for (slot in TRACK_LANDMARKS.indices) {
            val index = TRACK_LANDMARKS[slot]
            trackXy[slot * 2] = norm.x[index]
            trackXy[slot * 2 + 1] = norm.y[index]
            trackXyz[slot * 3] = norm.x[index]
            trackXyz[slot * 3 + 1] = norm.y[index]
            trackXyz[slot * 3 + 2] = norm.z[index]
        }
        val eyeXy = packNormXy(norm, eyeIndexes(norm.x.size))
        val lipXy = packNormXy(norm, LIP_MOTION_LANDMARKS)
        // A previous measurement is used only if its track arrays match this layout; otherwise all
        // motion terms are zero.
        val previousTrack = previous?.takeIf {
            it.trackNormXy.size == trackXy.size && it.trackNormXyz.size == trackXyz.size
        }

        val motion: Float
        val planar: Float
        val rigidDepth: Float
        val yawDelta: Float
        val expression: Float
        // The negated comparison also rejects a NaN inter-pupil distance, which would otherwise
        // turn every motion ratio below into NaN.
        if (previousTrack != null && !(interPupil < 1f)) {
            val currentXy = normalizedToPixels(trackXy, width, height)
            val previousXy = normalizedToPixels(previousTrack.trackNormXy, width, height)
            val currentXyz = normalizedToXyz(trackXyz, width, height)
            val previousXyz = normalizedToXyz(previousTrack.trackNormXyz, width, height)
            motion = finiteOrZero(meanImageDisplacement(previousXy, currentXy) / interPupil)
            planar = planarResidual(previousXy, currentXy, interPupil)
            rigidDepth = rigidResidual(previousXyz, currentXyz, interPupil)
            yawDelta = finiteOrZero(pose.yaw - previousTrack.yawDegrees)
            // The first ten floats are the first five tracked points as x, y pairs.
            expression = expressionMotion(
                previousXy.copyOf(10),
                currentXy.copyOf(10),
                normalizedToPixels(previousTrack.eyeNormXy, width, height),
                normalizedToPixels(eyeXy, width, height),
                normalizedToPixels(previousTrack.lipNormXy, width, height),
                normalizedToPixels(lipXy, width, height),
                interPupil,
            )
        } else {
            motion = 0f
            planar = 0f
            rigidDepth = 0f
            yawDelta = 0f
            expression = 0f
        }

        val parts = presentRegions(norm)
        val aligned = alignFace(pixels, width, height, norm)
        var blur = 0f
        var clipped = 0f
        var alignedShaded = intArrayOf()
        val storedBounds = LinkedHashMap<FaceRegion, RegionCrop>()
        val color = LinkedHashMap<FaceRegion, Pair<Float, Float>>()
        val clippedByRegion = LinkedHashMap<FaceRegion, Int>()
        val descriptors = LinkedHashMap<FaceRegion, FloatArray>()
        // When alignment fails, alignedShaded stays empty. canEncodeStored and encodeWholeFace
        // then refuse this measurement.
        if (aligned != null) {
            blur = finiteOrZero(laplacianVariance(aligned.pixels))
            clipped = finiteOrZero(clippedFraction(aligned.pixels))
            val scaled = scaleLumaBlocks(aligned.pixels)
            val shaded = normaliseFaceLuma(
                maskOutsideFaceOval(scaled, 192),
                192,
                FacePipelineConstants.LUMA_NORMALISATION,
            )
            alignedShaded = shaded
            for (region in parts) {
                val rect = regionBounds(aligned.similarity, norm, region, width, height)
                storedBounds[region] = RegionCrop(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom,
                )
                val stats = chromaMeans(aligned.pixels, shaded, rect)
                stats.chroma?.let { color[region] = it }
                clippedByRegion[region] = stats.unclippedPixels
                if (encodeParts) {
                    // Encoded synchronously with the whole-face encoder while the model lock is
                    // held.
                    descriptors[region] = encodeRegion(shaded, rect)
                }
            }
        }

        return FaceMeasurement(
            presence = BoxPresence.One,
            valid = shouldKeepFrame(1, interPupil, blur, clipped),
            yawDegrees = finiteOrZero(pose.yaw),
            pitchDegrees = finiteOrZero(pose.pitch),
            interPupilPx = finiteOrZero(interPupil),
            laplacianVariance = blur,
            clippedFraction = clipped,
            untunedFaceLuminance = meanLuma(
                pixels,
                width,
                height,
                landmarkBox(norm, width, height),
            ),
            torsoLuminance = meanLuma(
                pixels,
                width,
                height,
                null,
            ),
            relativeMotion = motion,
            planarMotion = planar,
            rigidDepthResidual = rigidDepth,
            yawDeltaDegrees = yawDelta,
            areaGrowthPerSecond = areaGrowth(previous, faceBox),
            expressionMotion = expression,
            parts = parts,
            shape = shapeVector(norm, width, height),
            partDescriptors = descriptors,
            chroma = color,
            chromaUnclippedPixels = clippedByRegion,
            faceBox = RectF(faceBox),
            trackNormXy = trackXy,
            trackNormXyz = trackXyz,
            eyeNormXy = eyeXy,
            lipNormXy = lipXy,
            alignedShaded = alignedShaded,
            alignedRegionBounds = storedBounds,
        )
    }

    /** Encodes the [rect] crop of the shading-aligned frame with the whole-face encoder. */
    private fun encodeRegion(alignedPixels: IntArray, rect: CropRect): FloatArray =
        runEncoder(encoder, encoderInput, encoderOutput, alignedPixels, rect)

    /**
     * Uses its own interpreter and buffers, so the encoder thread never shares state with the
     * model thread's whole-face encoder.
     */
    private fun runPartEncoder(alignedPixels: IntArray, rect: CropRect): FloatArray =
        runEncoder(partEncoder, partInput, partOutput, alignedPixels, rect)

    private fun runEncoder(
        interpreter: Interpreter,
        input: ByteBuffer,
        output: Array<FloatArray>,
        alignedPixels: IntArray,
        rect: CropRect,
    ): FloatArray {
        input.rewind()
        val cropWidth = rect.right - rect.left
        val cropHeight = rect.bottom - rect.top
        val size = 112
        for (y in 0 until size) {
            // Samples at pixel centres. For a 192-wide crop mapped to 112, x = 0 reads 0.5 × 192 /
            // 112 − 0.5 ≈ 0.36.
            val sourceY = rect.top + (y + 0.5f) * cropHeight / size - 0.5f
            for (x in 0 until size) {
                val sourceX = rect.left + (x + 0.5f) * cropWidth / size - 0.5f
                val pixel = sampleClamp(
                    alignedPixels,
                    192,
                    192,
                    sourceX,
                    sourceY,
                )
                // Channels are written in shift order 16, 8, 0 (red, green, blue for ARGB ints),
                // each mapped from [0, 1] to [−1, 1].
                input.putFloat(channelUnit(pixel, 16) * 2f - 1f)
                input.putFloat(channelUnit(pixel, 8) * 2f - 1f)
                input.putFloat(channelUnit(pixel, 0) * 2f - 1f)
            }
        }
        input.rewind()
        interpreter.run(input, output)
        // Copied because the output array is reused on every run; callers keep the returned
        // descriptor.
        return output[0].copyOf().also(::l2Normalize)
    }

    // ---- Anti-spoof model management and inference ---------------------------

    /**
     * Loads every anti-spoof scale on the model thread, closing anything partly loaded on
     * failure; a failure leaves anti-spoof disabled.
     */
    private fun loadAntiSpoof() {
        try {
            onModelThread {
                synchronized(lock) {
                    val loaded = mutableListOf<AntiSpoofScaleModel>()
                    try {
                        // All scales load or none. A partial set is closed and anti-spoof stays
                        // disabled.
                        for ((asset, scale) in ANTI_SPOOF_ASSETS) {
                            loaded += AntiSpoofScaleModel(
                                interpreter = createAntiSpoof(asset),
                                cropScale = scale,
                            )
                        }
                        antiSpoof = loaded.toList()
                    } catch (error: Throwable) {
                        Timber.e(error, "Anti-spoof models unavailable")
                        loaded.forEach { it.interpreter.close() }
                        antiSpoof = emptyList()
                    }
                }
            }
        } catch (error: Throwable) {
            // The model thread itself rejected the work: leave the field empty rather than
            // take the face models down with it.
            Timber.e(error, "Anti-spoof models could not load on the model thread")
        }
    }

    private fun runAntiSpoof(
        model: AntiSpoofScaleModel,
        bitmap: Bitmap,
        faceBox: RectF,
    ): FloatArray {
        val rect = antiSpoofCrop(
            faceBox.left,
            faceBox.top,
            faceBox.right,
            faceBox.bottom,
            model.cropScale,
            bitmap.width,
            bitmap.height,
        )
        val crop = Bitmap.createBitmap(
            bitmap,
            rect.left,
            rect.top,
            rect.right - rect.left,
            rect.bottom - rect.top,
        )
        var resized = crop
        return try {
            if (crop.width != 80 || crop.height != 80) {
                resized = Bitmap.createScaledBitmap(
                    crop,
                    80,
                    80,
                    true,
                )
            }
            val pixels = IntArray(80 * 80)
            resized.getPixels(
                pixels, 0,
                80,
                0, 0,
                80,
                80,
            )
            antiSpoofBuffer.rewind()
            // The float view starts at the rewound position; its writes do not move the byte
            // buffer, which is rewound again before the run.
            antiSpoofBuffer.asFloatBuffer().put(antiSpoofInput(pixels))
            antiSpoofBuffer.rewind()
            // A fresh output per scale, because each scale's result is kept for combinedRealScore.
            val output = Array(1) { FloatArray(3) }
            model.interpreter.run(antiSpoofBuffer, output)
            softmax(output[0])
        } finally {
            // Same ownership rule: only bitmaps created here are recycled.
            if (resized !== crop) resized.recycle()
            if (crop !== bitmap) crop.recycle()
        }
    }

    /**
     * Loads one anti-spoof model and checks its tensors: input [1, 80, 80, 3] and a
     * three-class output [1, 3].
     */
    @Throws(IOException::class)
    private fun createAntiSpoof(asset: String): Interpreter {
        val model = FileUtil.loadMappedFile(appContext, asset)
        val interpreter = Interpreter(
            model,
            Interpreter.Options().setNumThreads(4).setUseXNNPACK(true),
        )
        val input = interpreter.getInputTensor(0).shape()
        val output = interpreter.getOutputTensor(0).shape()
        // Rejects a model whose tensors differ from the buffers built here (80 × 80 × 3 floats in,
        // three classes out).
        val ok = input.contentEquals(
            intArrayOf(1, 80, 80, 3),
        ) && output.contentEquals(intArrayOf(1, 3))
        if (!ok) {
            interpreter.close()
            error(
                "anti-spoof tensor mismatch input=${input.contentToString()} " +
                    "output=${output.contentToString()}",
            )
        }
        return interpreter
    }

    /** IMAGE-mode face detector used to count the faces in a frame. */
    private fun createDetector(): FaceDetector = FaceDetector.createFromOptions(
        appContext,
        FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath("face/face_detector.task")
                    .build(),
            )
            .setRunningMode(RunningMode.IMAGE)
            .setMinDetectionConfidence(0.5f)
            .build(),
    )

    private fun buildLandmarker(delegate: Delegate): FaceLandmarker =
        FaceLandmarker.createFromOptions(
            appContext,
            FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath("face/face_landmarker.task")
                        .setDelegate(delegate)
                        .build(),
                )
                .setRunningMode(RunningMode.VIDEO)
                .setNumFaces(1)
                .setOutputFaceBlendshapes(false)
                .setOutputFacialTransformationMatrixes(false)
                .build(),
        )

    /**
     * Built twice, for encoder and partEncoder, because one Interpreter must not run on two
     * threads at once.
     */
    private fun createEncoder(): Interpreter {
        val model = FileUtil.loadMappedFile(appContext, "face/part_encoder.tflite")
        return Interpreter(
            model,
            Interpreter.Options().setNumThreads(4).setUseXNNPACK(true),
        ).let { interpreter ->
            val input = interpreter.getInputTensor(0).shape()
            val output = interpreter.getOutputTensor(0).shape()
            // Input must match the 112 × 112 × 3 float buffers and output the 192-float arrays.
            val ok = input.contentEquals(
                intArrayOf(1, 112, 112, 3),
            ) && output.contentEquals(intArrayOf(1, 192))
            if (!ok) {
                interpreter.close()
                error(
                    "part encoder tensor mismatch input=${input.contentToString()} " +
                        "output=${output.contentToString()}",
                )
            }
            interpreter
        }
    }
}
