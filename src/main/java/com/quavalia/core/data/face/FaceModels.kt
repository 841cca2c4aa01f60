/*
 * Runs MediaPipe face detection and landmarking, TFLite face encoders and anti-spoof models over
 * bitmaps, and derives from the landmarks the pose, motion, sharpness, lighting, shape and
 * per-region colour figures packed into a FaceMeasurement. FaceModels keeps its models on two
 * worker threads, a model thread and a part-encoder thread; public calls post their work there and
 * block on the result, with lock and encodeLock guarding the state each thread shares with
 * callers. A live frame goes through measure, a bystander face count, the video landmarker, an
 * eye-aligned 192×192 crop and block-wise luma levelling. Face regions are then cut from that
 * stored crop and encoded at once, later through the background queue, or on demand. The top-level
 * functions supply the geometry and image maths: Umeyama similarity fits, normalised DLT
 * homographies, a Jacobi eigen solver and bilinear sampling.
 */
package com.quavalia.core.data.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.quavalia.core.domain.face.BoxPresence
import com.quavalia.core.domain.face.FacePipelineConstants
import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.maskOutsideFaceOval
import com.quavalia.core.domain.face.normaliseFaceLuma
import com.quavalia.core.domain.face.shouldKeepFrame
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.collections.ArrayDeque
import kotlin.math.*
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
class FaceModels(context: Context) : AutoCloseable {

    /**
     * Volatile because close writes it from the caller's thread while both worker threads and
     * unlocked callers read it; close sets it first so a running drainPartEncodes loop stops at
     * its next pass.
     */
    @Volatile
    private var closed = false

    val isClosed: Boolean
        get() = closed

    /**
     * Every model factory, including the lazily built still landmarker, loads its asset through
     * this application context rather than the caller's.
     */
    private val appContext = context.applicationContext
    /**
     * Guards the detector, landmarkers, whole-face encoder, anti-spoof list and tracking fields;
     * the public model calls take it on the model thread, so close cannot release a model while a
     * call is using it.
     */
    private val lock = Any()
    /**
     * Started at construction; quitSafely stops it in close, or in init when loading fails.
     */
    private val thread = HandlerThread("face-models").apply { start() }
    /**
     * Target of onModelThread; the looper runs posted blocks one at a time, in the order they were
     * posted.
     */
    private val handler = Handler(thread.looper)

    /**
     * Assigned by loadLocked, which throws rather than return with any of these three unset.
     */
    private lateinit var detector: FaceDetector
    private lateinit var landmarker: FaceLandmarker
    /** Separate IMAGE-mode instance for reference photos. */
    private var stillLandmarker: FaceLandmarker? = null
    /**
     * Used only inside synchronized(lock) on the model thread, together with encoderInput and
     * encoderOutput.
     */
    private lateinit var encoder: Interpreter
    /**
     * Records which delegate the video landmarker ended up on, so a reset in detectLandmarks
     * rebuilds it on the same one.
     */
    private var gpuLandmarker = false
    /**
     * Last timestamp handed to detectForVideo; nextTimestamp keeps the sequence strictly
     * increasing, and a landmarker rebuild resets it to 0.
     */
    private var lastVideoTimestampMs = 0L
    /**
     * True after a usable frame; measureLocked uses it to skip detector runs and to let a landmark
     * miss fall back to the previous box.
     */
    private var tracking = false
    /**
     * Counts consecutive usable frames and drives the detector cadence; reset to 0 whenever
     * tracking ends.
     */
    private var trackedFrames = 0

    // Reused direct buffers for the whole-face encoder.
    private val encoderInput = ByteBuffer
        .allocateDirect(112 * 112 * 3 * 4)
        .order(ByteOrder.nativeOrder())
    /**
     * Output row of 192 floats matching the [1, 192] tensor checked in createEncoder; encoderInput
     * holds 112 × 112 × 3 floats = 150,528 bytes. runEncoder copies the row out because the next
     * run overwrites it.
     */
    private val encoderOutput = Array(1) { FloatArray(192) }

    // ---- Background part encoder --------------------------------------------
    private val encoderThread = HandlerThread("face-encoder").apply { start() }
    /**
     * Runs drainPartEncodes and the synchronous encodes in awaitPartDescriptors, so partEncoder,
     * partInput and partOutput are touched from encoderThread alone.
     */
    private val encoderHandler = Handler(encoderThread.looper)
    /**
     * Guards queuedEncodes, runningEncode, readyEncodes and the increment of encodeGeneration; no
     * encoder run happens while it is held.
     */
    private val encodeLock = Any()
    /**
     * Volatile because drainPartEncodes reads it outside encodeLock; discardPartEncodes bumps it
     * so jobs stamped with an older value are skipped, and their results dropped if they finish
     * after the bump.
     */
    @Volatile
    private var encodeGeneration = 0
    /**
     * FIFO of pending jobs; drainPartEncodes takes from the front, retainPartEncodes prunes it.
     */
    private val queuedEncodes = ArrayDeque<PartEncodeJob>()
    /**
     * The job currently being encoded, set under encodeLock as it leaves the queue, so
     * enqueuePartEncode can refuse a duplicate of it.
     */
    private var runningEncode: PartEncodeJob? = null
    /**
     * Finished descriptors by token, then region; only discardPartEncodes clears it, and
     * awaitPartDescriptors reads it without removing entries.
     */
    private val readyEncodes = hashMapOf<Int, MutableMap<FaceRegion, FloatArray>>()
    /**
     * A separate 150,528-byte input buffer, so the model thread and the encoder thread never write
     * into the same buffer.
     */
    private val partInput = ByteBuffer
        .allocateDirect(112 * 112 * 3 * 4)
        .order(ByteOrder.nativeOrder())
    /**
     * Separate output row for partEncoder; runEncoder copies it before the next run.
     */
    private val partOutput = Array(1) { FloatArray(192) }
    /**
     * Left uninitialized when its creation fails in init; enqueuePartEncode, awaitPartDescriptors
     * and close check isInitialized before using it.
     */
    private lateinit var partEncoder: Interpreter

    // ---- Anti-spoof ----------------------------------------------------------
    private var antiSpoof: List<AntiSpoofScaleModel> = emptyList()
    /**
     * 80 × 80 × 3 floats = 76,800 bytes, matching the [1, 80, 80, 3] input checked in
     * createAntiSpoof; the anti-spoof scales share it one after another under lock.
     */
    private val antiSpoofBuffer = ByteBuffer
        .allocateDirect(80 * 80 * 3 * 4)
        .order(ByteOrder.nativeOrder())

    /**
     * Loading order: table checks, then the model-thread models (any failure aborts construction),
     * then anti-spoof and the part encoder, whose failures are logged and leave those features
     * off.
     */
    init {
        // Pins the landmark tables: 20 distinct inner-lip indices leave 468 − 20 = 448 shape
        // landmarks, i.e. a 1,344-float shape vector.
        check(INNER_LIP_LANDMARKS.size == 20)
        check(INNER_LIP_LANDMARKS.toSet().size == 20)
        check(SHAPE_LANDMARK_INDICES.size == 448)
        try {
            // loadLocked runs on the model thread so the detector, encoder and landmarker are
            // created on the thread that later runs them.
            onModelThread {
                synchronized(lock) { loadLocked() }
            }
            // loadAntiSpoof catches its own errors, so a missing or mismatched anti-spoof asset
            // leaves antiSpoof empty instead of failing construction.
            loadAntiSpoof()
            try {
                // createEncoder builds a second interpreter from the same asset, owned by the
                // encoder thread.
                onEncoderThread { partEncoder = createEncoder() }
            } catch (error: Throwable) {
                // Part descriptors then fall back to [encodeStored].
                Timber.w(error, "Background part encoder unavailable")
            }
        } catch (error: Throwable) {
            // Both threads are stopped before rethrowing, since a half-built instance never
            // reaches a caller who could close it.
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
        // Anti-spoof models and antiSpoofBuffer are used under lock on the model thread, so
        // concurrent scores run one after another.
        synchronized(lock) {
            if (closed || antiSpoof.isEmpty()) return@onModelThread null
            // A recycled bitmap, or one under 2 × 2 pixels, gives null rather than a crop.
            if (bitmap.isRecycled || bitmap.width < 2 || bitmap.height < 2) return@onModelThread null
            // A box narrower or shorter than 1 pixel gives null.
            if (faceBox.width() < 1f || faceBox.height() < 1f) return@onModelThread null
            // One softmax row per loaded scale, in ANTI_SPOOF_ASSETS order, handed to
            // combinedRealScore.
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
        // Runs under the same lock as the encode and anti-spoof calls, so tracking state and
        // timestamps advance one frame at a time.
        synchronized(lock) { measureLocked(bitmap, previous, encodeParts) }
    }

    /**
     * Whole-face descriptor from the measurement's shading-aligned frame, or null when it
     * cannot be encoded.
     */
    fun encodeWholeFace(measurement: FaceMeasurement): FloatArray? = onModelThread {
        synchronized(lock) {
            // Null when closed or when loadLocked never assigned the encoder.
            if (closed || !::encoder.isInitialized) return@onModelThread null
            val aligned = measurement.alignedShaded
            // 192 × 192 = 36,864 pixels; measurements from absent, boxOnly or a failed alignment
            // carry an empty array and get null.
            if (aligned.size != 192 * 192) {
                return@onModelThread null
            }
            // The full 192 × 192 aligned frame is resampled down to the encoder's 112 × 112 input.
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
        // The JPEG is decoded on the caller's thread, outside lock; only the landmarking and
        // encoding go to the model thread.
        if (closed || jpeg.isEmpty()) return null
        val bitmap = BitmapFactory.decodeByteArray(
            jpeg,
            0,
            jpeg.size,
        ) ?: return null
        // Any Exception, including the IllegalStateException postAndGet throws once the model
        // thread has quit, becomes null.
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
            // The bitmap was decoded here, so this method recycles it whether embedding succeeded
            // or not.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Stored encoding needs the full aligned frame and at least one region bound; measurements
     * without an aligned face have neither.
     */
    fun canEncodeStored(measurement: FaceMeasurement): Boolean =
        measurement.alignedShaded.size == 192 * 192 &&
            measurement.alignedRegionBounds.isNotEmpty()

    /** Encode only [regions] from the measurement's stored shading-aligned frame. */
    fun encodeStored(measurement: FaceMeasurement, regions: Set<FaceRegion>): FaceMeasurement =
        onModelThread {
            synchronized(lock) {
                // Unlike encodeWholeFace, this throws rather than return null once closed.
                if (closed) throw IllegalStateException("FaceModels is closed")
                val aligned = measurement.alignedShaded
                // A measurement that cannot be stored-encoded comes back unchanged, with whatever
                // descriptors it already had.
                if (!canEncodeStored(measurement)) return@onModelThread measurement
                val parts = LinkedHashMap<FaceRegion, FloatArray>()
                // Walks the stored bounds, so the result follows alignedRegionBounds order and
                // requested regions without a bound are left out.
                for ((region, rect) in measurement.alignedRegionBounds) {
                    if (region !in regions) continue
                    parts[region] = encodeRegion(
                        aligned,
                        CropRect(rect.left, rect.top, rect.right, rect.bottom),
                    )
                }
                // The copy's partDescriptors hold just the requested regions, replacing any
                // earlier map.
                measurement.copy(partDescriptors = parts)
            }
        }

    /** Drops queued part encodes whose (token, region) pair is not in [wanted]. */
    fun retainPartEncodes(wanted: Set<Pair<Int, FaceRegion>>) {
        synchronized(encodeLock) {
            // Only queued jobs are filtered; the running job and finished results in readyEncodes
            // stay as they are.
            queuedEncodes.removeAll { it.token to it.region !in wanted }
        }
    }

    /**
     * Queues a background encode of [region] for [token] unless it is already ready,
     * running or queued.
     */
    fun enqueuePartEncode(token: Int, measurement: FaceMeasurement, region: FaceRegion) {
        // Without a part encoder nothing is queued; awaitPartDescriptors then encodes through
        // encodeStored.
        if (closed || !::partEncoder.isInitialized) return
        synchronized(encodeLock) {
            // Three duplicate checks, against finished, running and queued work, keep one encode
            // per (token, region) in flight.
            readyEncodes[token]?.let { if (region in it) return }
            runningEncode?.let { running ->
                if (running.token == token && running.region == region) return
            }
            if (queuedEncodes.any { it.token == token && it.region == region }) return
            // The job is stamped with the current generation so a later discardPartEncodes can
            // invalidate it.
            queuedEncodes.addLast(
                PartEncodeJob(
                    token = token,
                    measurement = measurement,
                    region = region,
                    generation = encodeGeneration,
                ),
            )
        }
        // Each enqueue posts a drain outside the lock; a drain posted after the queue is already
        // empty returns at once.
        encoderHandler.post { drainPartEncodes() }
    }

    fun discardPartEncodes() {
        synchronized(encodeLock) {
            // Bumping the generation also marks the job that is running now, whose result
            // drainPartEncodes then drops; the running encode itself is not interrupted.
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
        // Fallback: the regions are encoded on the model thread with the whole-face encoder.
        if (closed || !::partEncoder.isInitialized) {
            return encodeStored(measurement, regions).partDescriptors
        }
        return onEncoderThread {
            // Draining first lets every queued job, whatever its token, finish before the ready
            // map is read, so queued work for this token is not encoded twice.
            drainPartEncodes()
            val out = LinkedHashMap<FaceRegion, FloatArray>()
            // A snapshot is copied under encodeLock so the loop below can read it without holding
            // the lock.
            val ready = synchronized(encodeLock) { readyEncodes[token]?.toMap().orEmpty() }
            for (region in regions) {
                val existing = ready[region]
                if (existing != null) {
                    out[region] = existing
                    continue
                }
                // Regions without a stored bound are skipped, so the result may hold fewer regions
                // than requested.
                val rect = measurement.alignedRegionBounds[region] ?: continue
                // Descriptors encoded here are returned but not stored in readyEncodes.
                out[region] = runPartEncoder(
                    measurement.alignedShaded,
                    CropRect(rect.left, rect.top, rect.right, rect.bottom),
                )
            }
            out
        }
    }

    /**
     * Runs on the encoder thread, either as a posted message or from awaitPartDescriptors; loops
     * until the queue is empty or close has been called.
     */
    private fun drainPartEncodes() {
        while (!closed) {
            val job = synchronized(encodeLock) {
                // The synchronized block is inline, so this return leaves drainPartEncodes itself.
                if (queuedEncodes.isEmpty()) return
                // The job leaves the queue and becomes runningEncode under the same lock, so
                // enqueuePartEncode sees it in one place or the other.
                queuedEncodes.removeAt(0).also { runningEncode = it }
            }
            // Jobs stamped before a discard are dropped without running the encoder.
            if (job.generation != encodeGeneration) {
                synchronized(encodeLock) {
                    // The identity check clears runningEncode only while it still refers to this
                    // job.
                    if (runningEncode === job) runningEncode = null
                }
                continue
            }
            // A job whose region has no stored bound is dropped, as awaitPartDescriptors would
            // also skip it.
            val rect = job.measurement.alignedRegionBounds[job.region]
            if (rect == null) {
                synchronized(encodeLock) {
                    if (runningEncode === job) runningEncode = null
                }
                continue
            }
            // A failed encode is logged and skipped; its region never reaches readyEncodes, so a
            // later awaitPartDescriptors encodes it synchronously.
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
                // Re-checked after the run because a discard may have happened while the encoder
                // was busy; a stale descriptor is dropped.
                if (job.generation != encodeGeneration) return@synchronized
                readyEncodes.getOrPut(job.token) { LinkedHashMap() }[job.region] = descriptor
            }
        }
    }

    /**
     * Creates detector, encoder and landmarker in that order; when a later step fails, the ones
     * already built are closed before the error propagates.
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
                // GPU is tried first; any failure falls back to CPU, and construction fails only
                // when the CPU build fails too.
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
        // Measuring after close is an error, not an absent result.
        if (closed) throw IllegalStateException("FaceModels is closed")
        // A bitmap with no pixels reports no face without touching the models.
        if (bitmap.width <= 0 || bitmap.height <= 0) return absent(BoxPresence.None)

        // While tracking, the detector only re-checks for other faces every fourth frame.
        val inspectForBystander = !tracking || trackedFrames % 4 == 0
        // Worked cadence: on the first frame tracking is false, so the detector runs; after usable
        // frames trackedFrames is 1, 2, 3 (detector skipped), then 4, 8 and so on (detector runs).
        if (inspectForBystander) {
            val count = faceCount(bitmap)
            // Two or more faces end tracking and report Many without running the landmarker.
            if (count > 1) {
                tracking = false
                trackedFrames = 0
                return absent(BoxPresence.Many)
            }
            // Zero detections end the frame only when not tracking; while tracking, the landmarker
            // still gets the frame, as the detector can miss a face it is following.
            if (count == 0 && !tracking) return absent(BoxPresence.None)
        }

        val result = measureOne(bitmap, previous, encodeParts)
        // boxOnly and absent results have an empty shape, so a frame where landmarks were lost
        // ends tracking.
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
        // The detector sees a copy scaled to a 320-pixel long side.
        val idle = prepare(bitmap, 320)
        return try {
            // The detection count is read inside withImage, before the MediaPipe image is closed.
            withImage(idle.bitmap) { detector.detect(it).detections().size }
        } finally {
            // Recycles the scaled copy when prepare created it, whether or not detection threw.
            idle.release()
        }
    }

    /**
     * Runs on the caller's thread and touches no model state. faceBox must be in this bitmap's
     * pixel coordinates, as the faceBox from measure is. Example: a 1000 × 800 bitmap and box
     * (400, 300)–(500, 420) give side = max(160, 192) = 192, centre (450, 360), crop (354, 264) of
     * 192 × 192, scaled up to 512 × 512.
     */
    fun encodeAvatar(bitmap: Bitmap, faceBox: RectF): ByteArray {
        require(bitmap.width > 0 && bitmap.height > 0)
        val faceWidth = abs(faceBox.width())
        val faceHeight = abs(faceBox.height())
        val padding = 0.30f
        // 30 % padding on each side, with the square capped at the bitmap's shorter side.
        var side = max(
            faceWidth + 2f * faceWidth * padding,
            faceHeight + 2f * faceHeight * padding,
        ).coerceAtMost(min(bitmap.width, bitmap.height).toFloat())
        if (side < 1f) side = 1f
        // Clamping the centre keeps the square inside the bitmap; the range is valid because side
        // is at most the shorter side.
        val centerX = faceBox.centerX().coerceIn(side / 2f, bitmap.width - side / 2f)
        val centerY = faceBox.centerY().coerceIn(side / 2f, bitmap.height - side / 2f)
        var left = floor(centerX - side / 2f).toInt()
        var top = floor(centerY - side / 2f).toInt()
        var cropSide = floor(side).toInt().coerceAtLeast(1)
        // The checks below trim the crop for rounding from floor, so createBitmap never reads past
        // an edge.
        if (left < 0) left = 0
        if (top < 0) top = 0
        if (left + cropSide > bitmap.width) cropSide = bitmap.width - left
        if (top + cropSide > bitmap.height) cropSide = bitmap.height - top
        cropSide = min(cropSide, min(bitmap.width - left, bitmap.height - top)).coerceAtLeast(1)

        // createBitmap can hand back the source itself when the crop covers the whole immutable
        // bitmap, hence the identity checks when recycling.
        val crop = Bitmap.createBitmap(bitmap, left, top, cropSide, cropSide)
        // A crop that is already 512 pixels is compressed as is.
        val scaled = if (cropSide == 512) {
            crop
        } else {
            Bitmap.createScaledBitmap(crop, 512, 512, true)
        }
        val output = ByteArrayOutputStream()
        try {
            // check throws if JPEG compression reports failure, so a partial byte array is never
            // returned.
            check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, output))
            return output.toByteArray()
        } finally {
            // Only intermediate bitmaps are recycled; the caller's bitmap is left alone.
            if (scaled !== crop) scaled.recycle()
            if (crop !== bitmap) crop.recycle()
        }
    }

    override fun close() {
        // Set before anything else so new calls turn away and a running drain stops after its
        // current job.
        closed = true
        // Invalidates queued and running part jobs and empties the ready map.
        discardPartEncodes()
        // The close block waits behind any drain already running on the encoder thread, so
        // partEncoder is not closed in the middle of a run.
        onEncoderThread {
            if (::partEncoder.isInitialized) partEncoder.close()
        }
        // The encoder thread stops only after its interpreter has been closed on it.
        encoderThread.quitSafely()
        // Model resources are released under lock on the model thread, after any call already
        // posted there has finished.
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
        // After quitSafely, posts are rejected and postAndGet throws instead of waiting forever.
        thread.quitSafely()
    }

    /**
     * IMAGE-mode still embed: downscale long side to 640, MediaPipe once, shading crop,
     * whole-face encoder. Does not touch [detector], video tracking, or [gpuLandmarker].
     */
    private fun embedStillLocked(bitmap: Bitmap): FloatArray? {
        // A bitmap with no pixels cannot be embedded.
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        // Reference photos are analysed at a 640-pixel long side, the same size as live frames.
        val analysis = prepare(bitmap, 640)
        return try {
            val faces = try {
                // The IMAGE-mode landmarker needs no timestamps, so reference photos leave the
                // video landmarker's timestamp sequence and tracking untouched.
                withImage(analysis.bitmap) { stillLandmarker().detect(it).faceLandmarks() }
            } catch (error: Exception) {
                Timber.w(error, "Reference face landmarker failed")
                // A landmarker failure yields null; the finally block still releases the analysis
                // bitmap.
                return null
            }
            // Fewer than 468 landmarks, or no face, cannot be aligned or encoded.
            if (faces.isEmpty() ||
                faces[0].size < 468
            ) {
                return null
            }
            val norm = NormLandmarks.from(faces[0])
            val pixels = bitmapPixels(analysis.bitmap)
            // faceBox is in analysis-bitmap coordinates here; previous is null, so every motion
            // figure in the frame comes out 0.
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
            // alignedShaded is empty when the eyes are under 1 pixel apart, so no descriptor can
            // be made.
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

    private fun stillLandmarker(): FaceLandmarker {
        // Built on the first reference photo and cached until close; it runs on the CPU delegate.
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
        // Live frames are landmarked at a 640-pixel long side.
        val analysis = prepare(bitmap, 640)
        return try {
            var pixels = IntArray(0)
            var scaledWidth = 0
            var scaledHeight = 0
            // The callback runs when detectForVideo succeeds and records the analysis size and
            // ARGB pixels; on a retry it runs again and overwrites them.
            val faces = detectLandmarks(analysis.bitmap) { detected ->
                scaledWidth = analysis.bitmap.width
                scaledHeight = analysis.bitmap.height
                pixels = bitmapPixels(analysis.bitmap)
                detected
            }
            // Without a full 468-point mesh, a tracked face keeps its previous box for this frame;
            // otherwise the frame reports no face.
            if (faces.isEmpty() || faces[0].size < 468) {
                val box = previous?.faceBox
                return if (tracking && box != null) {
                    // A copy of the previous box, so the two measurements do not share one RectF.
                    boxOnly(RectF(box), previous)
                } else {
                    absent(BoxPresence.None)
                }
            }
            val norm = NormLandmarks.from(faces[0])
            // faceBox is in source-bitmap coordinates, while fromLandmarks works on the analysis
            // bitmap; normalised landmarks map into either.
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
            return withImage(bitmap) { image ->
                readBeforeClose(
                    landmarker.detectForVideo(image, nextTimestamp()).faceLandmarks(),
                )
            }
        } catch (error: Exception) {
            Timber.w(error, "Face landmarker reset")
            landmarker.close()
            // The rebuilt landmarker uses the delegate recorded at load; a failure on the retry
            // propagates to the caller.
            landmarker = buildLandmarker(if (gpuLandmarker) Delegate.GPU else Delegate.CPU)
            // With the counter at 0, the rebuilt landmarker's first timestamp is the current clock
            // value.
            lastVideoTimestampMs = 0L
            return withImage(bitmap) { image ->
                readBeforeClose(
                    landmarker.detectForVideo(image, nextTimestamp()).faceLandmarks(),
                )
            }
        }
    }

    /**
     * Example: last = 5000 and a clock of 5000 or 4990 gives 5001; a clock of 5003 gives 5003, so
     * VIDEO-mode timestamps never repeat or go back.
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
        // Running inline on the encoder thread avoids a deadlock: posting and waiting there would
        // block the thread that has to run the block.
        if (Looper.myLooper() == encoderThread.looper) return block()
        return postAndGet(encoderHandler, block)
    }

    private fun <T> onModelThread(block: () -> T): T {
        // Same inline rule, so model-thread code can call the public methods without deadlocking.
        if (Looper.myLooper() == thread.looper) return block()
        return postAndGet(handler, block)
    }

    private fun <T> postAndGet(target: Handler, block: () -> T): T {
        val result = CompletableFuture<T>()
        // Failures are stored in the future, so the waiting caller is released on error as well as
        // on success.
        val posted = target.post {
            try {
                result.complete(block())
            } catch (error: Throwable) {
                result.completeExceptionally(error)
            }
        }
        // A quit looper rejects the post, so the block would never run.
        if (!posted) throw IllegalStateException("FaceModels is closed")
        try {
            // Blocks the calling thread until the block has run on the target thread.
            return result.get()
        } catch (error: ExecutionException) {
            // Unwrapped so callers see the block's own exception, such as the closed
            // IllegalStateException, instead of an ExecutionException.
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
        // Inter-eye distance in analysis pixels scales the motion figures; pose comes from the
        // same landmarks.
        val interPupil = interEyePx(norm, width, height)
        val pose = yawPitch(norm, width, height)

        // Seven tracked points: 14 floats for xy and 21 for xyz, copied straight from the
        // normalised landmarks.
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
        // Eyelid points, plus iris points when the mesh has them: 8 or 12 floats.
        val eyeXy = packNormXy(norm, eyeIndexes(norm.x.size))
        val lipXy = packNormXy(norm, LIP_MOTION_LANDMARKS)
        // The previous frame counts only when its packed arrays match in size; absent and boxOnly
        // results carry an empty trackNormXy and so are ignored.
        val previousTrack = previous?.takeIf {
            it.trackNormXy.size == trackXy.size && it.trackNormXyz.size == trackXyz.size
        }

        val motion: Float
        val planar: Float
        val rigidDepth: Float
        val yawDelta: Float
        val expression: Float
        // Motion figures need a previous frame and eyes at least 1 pixel apart; otherwise they are
        // 0.
        if (previousTrack != null && !(interPupil < 1f)) {
            val currentXy = normalizedToPixels(trackXy, width, height)
            val previousXy = normalizedToPixels(previousTrack.trackNormXy, width, height)
            val currentXyz = normalizedToXyz(trackXyz, width, height)
            val previousXyz = normalizedToXyz(previousTrack.trackNormXyz, width, height)
            // Mean tracked-point shift over inter-eye distance: a 3-pixel mean shift with eyes 60
            // pixels apart gives 0.05.
            motion = finiteOrZero(meanImageDisplacement(previousXy, currentXy) / interPupil)
            planar = planarResidual(previousXy, currentXy, interPupil)
            rigidDepth = rigidResidual(previousXyz, currentXyz, interPupil)
            yawDelta = finiteOrZero(pose.yaw - previousTrack.yawDegrees)
            // copyOf(10) keeps the first five track points, 33, 133, 362, 263 and 1, as the
            // homography anchors expressionMotion needs.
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

        // Regions whose landmarks count as present are the ones cropped and coloured below.
        val parts = presentRegions(norm)
        // Null when the eyes are under 1 pixel apart; the frame then has no sharpness, clipping,
        // stored crop or region data.
        val aligned = alignFace(pixels, width, height, norm)
        var blur = 0f
        var clipped = 0f
        var alignedShaded = intArrayOf()
        val storedBounds = LinkedHashMap<FaceRegion, RegionCrop>()
        val color = LinkedHashMap<FaceRegion, Pair<Float, Float>>()
        val clippedByRegion = LinkedHashMap<FaceRegion, Int>()
        val descriptors = LinkedHashMap<FaceRegion, FloatArray>()
        if (aligned != null) {
            // Sharpness and clipping are measured on the raw aligned pixels, before levelling.
            blur = finiteOrZero(laplacianVariance(aligned.pixels))
            clipped = finiteOrZero(clippedFraction(aligned.pixels))
            // Block levelling first, then masking outside the face oval, then luma normalisation;
            // the result is the stored frame every region encode crops from.
            val scaled = scaleLumaBlocks(aligned.pixels)
            val shaded = normaliseFaceLuma(
                maskOutsideFaceOval(scaled, 192),
                192,
                FacePipelineConstants.LUMA_NORMALISATION,
            )
            alignedShaded = shaded
            for (region in parts) {
                // Region bounds are in aligned-crop pixels, so the same rectangles serve the
                // chroma pass and later stored encodes.
                val rect = regionBounds(aligned.similarity, norm, region, width, height)
                storedBounds[region] = RegionCrop(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom,
                )
                // Chroma is averaged over the levelled pixels, skipping any pixel clipped in
                // either the raw or the levelled crop.
                val stats = chromaMeans(aligned.pixels, shaded, rect)
                stats.chroma?.let { color[region] = it }
                // The count of pixels that passed the clip test is kept per region, even when it
                // is 0.
                clippedByRegion[region] = stats.unclippedPixels
                if (encodeParts) {
                    // Inline part encoding uses the whole-face encoder on the model thread, as
                    // encodeStored does.
                    descriptors[region] = encodeRegion(shaded, rect)
                }
            }
        }

        // A measurement built here reports exactly one face; kept is decided by shouldKeepFrame
        // from inter-eye size, sharpness and clipping.
        return FaceMeasurement(
            presence = BoxPresence.One,
            kept = shouldKeepFrame(1, interPupil, blur, clipped),
            yawDegrees = finiteOrZero(pose.yaw),
            pitchDegrees = finiteOrZero(pose.pitch),
            interEyePx = finiteOrZero(interPupil),
            laplacian = blur,
            clippedFraction = clipped,
            faceLuma = meanLuma(
                pixels,
                width,
                height,
                landmarkBox(norm, width, height),
            ),
            sceneLuma = meanLuma(
                pixels,
                width,
                height,
                null,
            ),
            motion = motion,
            planarResidual = planar,
            rigidResidual = rigidDepth,
            yawDeltaDegrees = yawDelta,
            areaGrowth = areaGrowth(previous, faceBox),
            expressionMotion = expression,
            regionsPresent = parts,
            shape = shapeVector(norm, width, height),
            partDescriptors = descriptors,
            regionChroma = color,
            regionUnclippedPixels = clippedByRegion,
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
     * Same resampling as encodeRegion, but with the encoder-thread interpreter and buffers.
     */
    private fun runPartEncoder(alignedPixels: IntArray, rect: CropRect): FloatArray =
        runEncoder(partEncoder, partInput, partOutput, alignedPixels, rect)

    /**
     * Resamples rect from the 192 × 192 aligned frame to 112 × 112, writes RGB floats in [-1, 1]
     * and returns the L2-normalised output.
     */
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
            // Pixel-centre mapping: for the full 192-pixel crop, output row 0 samples source row
            // 0.5 × 192 / 112 − 0.5 ≈ 0.36.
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
                // Channel order is R, G, B; a value of 0 becomes −1 and 255 becomes 1.
                input.putFloat(channelUnit(pixel, 16) * 2f - 1f)
                input.putFloat(channelUnit(pixel, 8) * 2f - 1f)
                input.putFloat(channelUnit(pixel, 0) * 2f - 1f)
            }
        }
        // Rewound so the interpreter reads the buffer from its start.
        input.rewind()
        interpreter.run(input, output)
        // The reused output row is copied before l2Normalize scales it in place.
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
                        // One interpreter per asset, each paired with its crop scale.
                        for ((asset, scale) in ANTI_SPOOF_ASSETS) {
                            loaded += AntiSpoofScaleModel(
                                interpreter = createAntiSpoof(asset),
                                cropScale = scale,
                            )
                        }
                        // The list is published only after every asset has loaded, so antiSpoof is
                        // either complete or empty.
                        antiSpoof = loaded.toList()
                    } catch (error: Throwable) {
                        Timber.e(error, "Anti-spoof models unavailable")
                        // Interpreters loaded before the failure are closed rather than left open.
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
        // antiSpoofCrop turns the face box and the model's crop scale into a pixel rectangle
        // within the bitmap.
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
            // The model takes an 80 × 80 input; other crop sizes are rescaled with filtering.
            if (crop.width != 80 || crop.height != 80) {
                resized = Bitmap.createScaledBitmap(
                    crop,
                    80,
                    80,
                    true,
                )
            }
            // ARGB pixels are read row by row into 6,400 ints for antiSpoofInput.
            val pixels = IntArray(80 * 80)
            resized.getPixels(
                pixels, 0,
                80,
                0, 0,
                80,
                80,
            )
            antiSpoofBuffer.rewind()
            // The float view shares the buffer's native byte order; the rewinds make the
            // interpreter read from the start.
            antiSpoofBuffer.asFloatBuffer().put(antiSpoofInput(pixels))
            antiSpoofBuffer.rewind()
            // A fresh [1, 3] output per call, so rows kept by the caller are not overwritten by
            // the next scale.
            val output = Array(1) { FloatArray(3) }
            model.interpreter.run(antiSpoofBuffer, output)
            // Three class scores per scale go through softmax before combining.
            softmax(output[0])
        } finally {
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
        // The asset is memory-mapped into the interpreter.
        val model = FileUtil.loadMappedFile(appContext, asset)
        val interpreter = Interpreter(
            model,
            Interpreter.Options().setNumThreads(4).setUseXNNPACK(true),
        )
        val input = interpreter.getInputTensor(0).shape()
        val output = interpreter.getOutputTensor(0).shape()
        // A shape mismatch closes the interpreter and throws; loadAntiSpoof then logs it and
        // disables anti-spoof.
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

    /**
     * VIDEO mode, one face, no blendshapes or matrices; detectForVideo on the result needs
     * increasing timestamps, which nextTimestamp supplies.
     */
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
     * Each call builds a new interpreter, which is how the model thread and the encoder thread
     * each get their own.
     */
    private fun createEncoder(): Interpreter {
        val model = FileUtil.loadMappedFile(appContext, "face/part_encoder.tflite")
        return Interpreter(
            model,
            Interpreter.Options().setNumThreads(4).setUseXNNPACK(true),
        ).let { interpreter ->
            val input = interpreter.getInputTensor(0).shape()
            val output = interpreter.getOutputTensor(0).shape()
            // A mismatch closes the interpreter and throws: fatal when loadLocked calls this, only
            // logged for the background part encoder.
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

private const val DETECTOR_ASSET = "face/face_detector.task"

private const val LANDMARKER_ASSET = "face/face_landmarker.task"

private const val ENCODER_ASSET = "face/part_encoder.tflite"

/**
 * Each asset paired with its crop scale; the order here sets the order of rows passed to
 * combinedRealScore.
 */
internal val ANTI_SPOOF_ASSETS = listOf(
    "face/anti_spoof_2_7.tflite" to 2.7f,
    "face/anti_spoof_4_0.tflite" to 4.0f,
)

private const val IDLE_LONG_SIDE = 320

private const val LANDMARK_LONG_SIDE = 640

private const val ENCODER_INPUT_PX = 112

private const val ALIGNED_CROP_PX = 192

/**
 * 192 / 8 gives 24-pixel square blocks in scaleLumaBlocks.
 */
private const val LUMA_BLOCKS = 8

/**
 * The eye row lands at 0.4 × 192 = 76.8 pixels down the aligned crop.
 */
private const val EYE_ROW_Y = 0.4f

/**
 * Five anchors, i.e. the first ten floats of trackNormXy, feed the expression homography.
 */
private const val ANCHOR_POINTS = 5

/**
 * Base mesh size; points from index 468 up, such as the iris points, stay out of landmarkBox.
 */
private const val MESH_LANDMARKS = 468

private const val DETECTOR_STRIDE = 4

/**
 * Every fourth pixel in both directions, i.e. one pixel in 16, is sampled by meanLuma.
 */
private const val LUMA_SAMPLE_STEP = 4

/**
 * Visibility threshold used by presentRegions.
 */
private const val VISIBILITY_PRESENT = 0.5f

/**
 * Mean eye or lip residuals under 2.5 pixels count as no expression.
 */
private const val EXPRESSION_MIN_PX = 2.5f

private const val ANTI_SPOOF_CLASSES = 3

// Horizontal positions of the person's right and left eye in the aligned crop, as fractions of
// its width. Mesh corners 33/133 form the person's right eye and 263/362 the left eye.
private const val PERSON_RIGHT_EYE_X = 0.35f
/**
 * Eye midpoints land at 0.35 × 192 = 67.2 and 0.65 × 192 = 124.8 pixels, 57.6 pixels apart.
 */
private const val PERSON_LEFT_EYE_X = 0.65f

/**
 * The first five entries must stay in the order of CANONICAL_ANCHOR_INDEX, since the expression
 * code takes that prefix as its anchors.
 */
internal val TRACK_LANDMARKS = intArrayOf(33, 133, 362, 263, 1, 61, 291)

/**
 * Two landmarks per eye, in LeftEye and RightEye order of the region lists.
 */
private val EYELID_LANDMARKS = intArrayOf(159, 145, 386, 374)

/**
 * Present only in meshes of more than 473 points.
 */
private val IRIS_LANDMARKS = intArrayOf(468, 473)

/**
 * Lip points whose motion relative to the anchor homography counts as expression.
 */
internal val LIP_MOTION_LANDMARKS = intArrayOf(13, 14, 0, 17, 61, 291)

/**
 * getValue on this map throws for a region without an entry, so every region handed to
 * regionBounds must be listed here.
 */
private val REGION_LANDMARKS = linkedMapOf(
    FaceRegion.LeftEye to intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 466, 388, 387, 386, 385, 384, 398),
    FaceRegion.RightEye to intArrayOf(33, 7, 163, 144, 145, 153, 154, 155, 133, 246, 161, 160, 159, 158, 157, 173),
    FaceRegion.LeftBrow to intArrayOf(276, 283, 282, 295, 285, 300, 293, 334, 296, 336),
    FaceRegion.RightBrow to intArrayOf(46, 53, 52, 65, 55, 70, 63, 105, 66, 107),
    FaceRegion.Nose to intArrayOf(1, 2, 4, 5, 6, 19, 94, 97, 98, 168, 195, 197, 326, 327),
    FaceRegion.LeftCheek to intArrayOf(280, 330, 345, 346, 347, 352, 376, 411, 425),
    FaceRegion.RightCheek to intArrayOf(50, 101, 116, 117, 118, 123, 147, 187, 205),
    FaceRegion.Forehead to intArrayOf(10, 67, 69, 103, 104, 108, 109, 151, 299, 333, 337, 338, 297, 332),
    FaceRegion.Mouth to intArrayOf(
        61,
        146,
        91,
        181,
        84,
        17,
        314,
        405,
        321,
        375,
        291,
        185,
        40,
        39,
        37,
        0,
        267,
        269,
        270,
        409,
    ),
)

// Inner-lip landmarks, excluded from the shape vector.
internal val INNER_LIP_LANDMARKS = intArrayOf(
    13, 14, 78, 80, 81, 82, 87, 88, 95, 178,
    191, 308, 310, 311, 312, 317, 318, 324, 402, 415,
)

/**
 * 0 until 468 without the 20 inner-lip indices; init checks the count is 448.
 */
internal val SHAPE_LANDMARK_INDICES = (0 until 468).filterNot { it in INNER_LIP_LANDMARKS }.toIntArray()

/**
 * Eye corners and landmark 1, fitted to CANONICAL_ANCHOR_XYZ by shapeVector.
 */
private val CANONICAL_ANCHOR_INDEX = intArrayOf(33, 133, 362, 263, 1)

/**
 * Five xyz triples in the order of CANONICAL_ANCHOR_INDEX, mirrored in x for the two eyes.
 */
private val CANONICAL_ANCHOR_XYZ = floatArrayOf(
    -4.445859f,
    2.663991f,
    3.173422f,
    -1.856432f,
    2.585245f,
    3.757904f,
    1.856432f,
    2.585245f,
    3.757904f,
    4.445859f,
    2.663991f,
    3.173422f,
    0f,
    -1.126865f,
    7.475604f,
)

// Iris points are included only when the mesh contains them.
internal fun eyeIndexes(landmarkCount: Int): IntArray {
    // A 468-point mesh gives the four eyelid points; a 478-point mesh also gives the two iris
    // points, six in all.
    if (landmarkCount <= IRIS_LANDMARKS.last()) return EYELID_LANDMARKS
    return EYELID_LANDMARKS + IRIS_LANDMARKS
}

/**
 * Packs xy pairs for indexes; any index past the mesh returns an empty array, which groupMotion
 * treats as no motion.
 */
internal fun packNormXy(norm: NormLandmarks, indexes: IntArray): FloatArray {
    val out = FloatArray(indexes.size * 2)
    for (point in indexes.indices) {
        val index = indexes[point]
        if (index >= norm.x.size) return FloatArray(0)
        out[point * 2] = norm.x[index]
        out[point * 2 + 1] = norm.y[index]
    }
    return out
}

/**
 * Result for frames with no single usable face: not kept, no box, empty arrays, and the neutral
 * area growth of 1.
 */
internal fun absent(presence: BoxPresence) = FaceMeasurement(
    presence = presence,
    kept = false,
    yawDegrees = 0f,
    pitchDegrees = 0f,
    faceLuma = 0f,
    areaGrowth = 1f,
    laplacian = 0f,
    clippedFraction = 0f,
    planarResidual = 0f,
    rigidResidual = 0f,
    interEyePx = 0f,
    motion = 0f,
    yawDeltaDegrees = 0f,
    expressionMotion = 0f,
    regionsPresent = emptySet(),
    shape = FloatArray(0),
    trackNormXy = FloatArray(0),
    partDescriptors = emptyMap(),
    regionChroma = emptyMap(),
    faceBox = null,
)

/**
 * Result for a tracked frame whose landmarks were lost: one face at the previous box, with area
 * growth against that box and empty landmark data.
 */
internal fun boxOnly(faceBox: RectF, previous: FaceMeasurement?) = FaceMeasurement(
    presence = BoxPresence.One,
    kept = shouldKeepFrame(faceCount = 1, interEyePx = 0f, laplacian = 0f, clippedFraction = 0f),
    yawDegrees = 0f,
    pitchDegrees = 0f,
    faceLuma = 0f,
    areaGrowth = areaGrowth(previous, faceBox),
    laplacian = 0f,
    clippedFraction = 0f,
    planarResidual = 0f,
    rigidResidual = 0f,
    interEyePx = 0f,
    motion = 0f,
    yawDeltaDegrees = 0f,
    expressionMotion = 0f,
    regionsPresent = emptySet(),
    shape = FloatArray(0),
    trackNormXy = FloatArray(0),
    partDescriptors = emptyMap(),
    regionChroma = emptyMap(),
    faceBox = RectF(faceBox),
)

/**
 * Ratio of box areas: 100 × 100 to 120 × 120 gives 14,400 / 10,000 = 1.44; no previous box, or one
 * under 0.001 in area, gives 1.
 */
internal fun areaGrowth(previous: FaceMeasurement?, faceBox: RectF): Float {
    val previousBox = previous?.faceBox ?: return 1f
    val previousArea = abs(previousBox.width() * previousBox.height())
    val area = abs(faceBox.width() * faceBox.height())
    if (previousArea < 0.001f) return 1f
    return finiteOrZero(area / previousArea)
}

/**
 * Returns an ARGB_8888 bitmap whose long side is at most maxLongSide; the flag records whether it
 * was created here rather than being the source.
 */
internal fun prepare(source: Bitmap, maxLongSide: Int): OwnedBitmap {
    val converted = if (source.config == Bitmap.Config.ARGB_8888) null else source.copy(Bitmap.Config.ARGB_8888, false)
    val argb = converted ?: source
    val convertedOwned = argb !== source
    val longSide = maxOf(argb.width, argb.height)
    // Small enough already: the source, or its converted copy, is returned unscaled.
    if (longSide <= maxLongSide || longSide == 0) return OwnedBitmap(argb, convertedOwned)
    // Example: 1920 × 1080 with a 640 limit scales by 1/3 to 640 × 360; each side is at least 1.
    val scale = maxLongSide.toFloat() / longSide.toFloat()
    val width = max(1, (argb.width * scale).roundToInt())
    val height = max(1, (argb.height * scale).roundToInt())
    val scaled = Bitmap.createScaledBitmap(argb, width, height, true)
    // The intermediate converted copy is recycled once a scaled copy exists.
    if (convertedOwned && argb != scaled) argb.recycle()
    return OwnedBitmap(scaled, owned = true)
}

internal fun <T> withImage(bitmap: Bitmap, block: (MPImage) -> T): T {
    // MediaPipe always receives a private ARGB_8888 copy of the bitmap.
    val owned = copyForMediaPipe(bitmap)
    // The MPImage wraps the private copy, so closing it cannot affect the caller's bitmap.
    val image = BitmapImageBuilder(owned).build()
    try {
        // Results must be read inside block, because the image is closed as soon as it returns.
        return block(image)
    } finally {
        image.close()
    }
}

private fun copyForMediaPipe(source: Bitmap): Bitmap {
    val copied = source.copy(Bitmap.Config.ARGB_8888, false)
    // A distinct copy is used as is.
    if (copied != null && copied !== source) return copied

    // When copying fails or returns the source itself, draw it into a fresh ARGB bitmap instead.
    val fresh = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    // Drawing at the origin with no paint keeps the source's size and pixels in the new ARGB
    // bitmap.
    Canvas(fresh).drawBitmap(source, 0f, 0f, null)
    return fresh
}

/**
 * Row-major ARGB ints, width × height of them.
 */
internal fun bitmapPixels(bitmap: Bitmap): IntArray = IntArray(bitmap.width * bitmap.height).also {
    bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
}

/**
 * Bounding box of the first 468 landmarks in pixels, padded by 20 % of its size on each side and
 * clamped to the image.
 */
internal fun landmarkBox(norm: NormLandmarks, width: Int, height: Int): RectF {
    var left = Float.POSITIVE_INFINITY
    var top = Float.POSITIVE_INFINITY
    var right = Float.NEGATIVE_INFINITY
    var bottom = Float.NEGATIVE_INFINITY
    for (index in 0 until minOf(norm.x.size, MESH_LANDMARKS)) {
        val x = norm.x[index] * width
        val y = norm.y[index] * height
        left = minOf(left, x)
        top = minOf(top, y)
        right = maxOf(right, x)
        bottom = maxOf(bottom, y)
    }
    // No landmarks, or a box with no width or height, falls back to the whole frame.
    if (!left.isFinite() || right <= left || bottom <= top) {
        return RectF(0f, 0f, width.toFloat(), height.toFloat())
    }
    // Example: landmarks spanning x 200 to 300 give a 20-pixel pad, so 180 to 320 before clamping.
    val padX = (right - left) * 0.2f
    val padY = (bottom - top) * 0.2f
    return RectF(
        (left - padX).coerceAtLeast(0f),
        (top - padY).coerceAtLeast(0f),
        (right + padX).coerceAtMost(width.toFloat()),
        (bottom + padY).coerceAtMost(height.toFloat()),
    )
}

internal fun interEyePx(norm: NormLandmarks, width: Int, height: Int): Float {
    // Distance between the midpoints of the two eyes' corner pairs, in image pixels.
    val rightX = (norm.imageX(33, width) + norm.imageX(133, width)) / 2f
    val rightY = (norm.imageY(33, height) + norm.imageY(133, height)) / 2f
    val leftX = (norm.imageX(263, width) + norm.imageX(362, width)) / 2f
    val leftY = (norm.imageY(263, height) + norm.imageY(362, height)) / 2f
    return kotlin.math.hypot((rightX - leftX).toDouble(), (rightY - leftY).toDouble()).toFloat()
}

/**
 * Pose from two face axes: an eye-to-eye vector and a forehead-to-chin vector (landmarks 10 and
 * 152), with z scaled by width like x.
 */
internal fun yawPitch(norm: NormLandmarks, width: Int, height: Int): Pose {
    val rightX = (norm.imageX(33, width) + norm.imageX(133, width)) / 2f
    val rightY = (norm.imageY(33, height) + norm.imageY(133, height)) / 2f
    val rightZ = (norm.imageZ(33, width) + norm.imageZ(133, width)) / 2f
    val leftX = (norm.imageX(263, width) + norm.imageX(362, width)) / 2f
    val leftY = (norm.imageY(263, height) + norm.imageY(362, height)) / 2f
    val leftZ = (norm.imageZ(263, width) + norm.imageZ(362, width)) / 2f
    val rx = rightX - leftX
    val ry = rightY - leftY
    val rz = rightZ - leftZ
    val ux = norm.imageX(10, width) - norm.imageX(152, width)
    val uy = norm.imageY(10, height) - norm.imageY(152, height)
    val uz = norm.imageZ(10, width) - norm.imageZ(152, width)
    // The cross product of the eye axis and the up axis gives the face's forward direction.
    var fx = ry * uz - rz * uy
    var fy = rz * ux - rx * uz
    var fz = rx * uy - ry * ux
    val norm3 = sqrt(fx * fx + fy * fy + fz * fz)
    // Parallel or zero-length axes give no usable forward direction, so the pose is reported as 0.
    if (norm3 < 1e-4f) return Pose(yaw = 0f, pitch = 0f)
    // Orient the forward axis toward negative z.
    if (fz > 0f) {
        fx = -fx
        fy = -fy
        fz = -fz
    }
    // Example: eye axis (1, 0, 0) and up axis (0, −1, 0) give forward (0, 0, −1), so pitch =
    // atan2(0, 1) = 0 and, below, yaw = 0.
    val pitch = Math.toDegrees(atan2(-fy.toDouble(), -fz.toDouble())).toFloat()
    val ryaw = kotlin.math.hypot(rx.toDouble(), ry.toDouble()).toFloat()
    // Without an in-plane eye axis, yaw cannot be measured and is 0.
    if (ryaw < 1e-4f) return Pose(yaw = 0f, pitch = pitch)
    val rxHat = fx * rx + fy * ry
    // Yaw is the angle of the forward vector's component along the image-plane eye axis against
    // its depth component.
    val yaw = Math.toDegrees(atan2((rxHat / ryaw).toDouble(), (-fz).toDouble())).toFloat()
    return Pose(yaw = yaw, pitch = pitch)
}

internal fun presentRegions(norm: NormLandmarks): Set<FaceRegion> {
    // A mesh without visibility scores reports every region as present.
    if (!norm.hasVisibility) return FaceRegion.entries.toSet()
    return FaceRegion.entries.filterTo(linkedSetOf()) { region ->
        REGION_LANDMARKS.getValue(region).all { norm.visibility[it] ?: 0f >= VISIBILITY_PRESENT }
    }
}

/**
 * Warps the frame into a 192 × 192 crop by a similarity that puts the two eye midpoints on the eye
 * row, at 67.2 and 124.8 pixels across.
 */
internal fun alignFace(pixels: IntArray, width: Int, height: Int, norm: NormLandmarks): AlignedFace? {
    val rightX = (norm.imageX(33, width) + norm.imageX(133, width)) / 2f
    val rightY = (norm.imageY(33, height) + norm.imageY(133, height)) / 2f
    val leftX = (norm.imageX(263, width) + norm.imageX(362, width)) / 2f
    val leftY = (norm.imageY(263, height) + norm.imageY(362, height)) / 2f
    val sourceDistance = kotlin.math.hypot((leftX - rightX).toDouble(), (leftY - rightY).toDouble()).toFloat()
    // Eyes under 1 pixel apart cannot fix a scale, so no crop is made.
    if (sourceDistance < 1f) return null
    val destinationRightX = ALIGNED_CROP_PX * PERSON_RIGHT_EYE_X
    val destinationLeftX = ALIGNED_CROP_PX * PERSON_LEFT_EYE_X
    val destinationY = ALIGNED_CROP_PX * EYE_ROW_Y
    // Example: eye midpoints 115.2 pixels apart give scale 57.6 / 115.2 = 0.5, so each output
    // pixel spans two source pixels.
    val scale = (destinationLeftX - destinationRightX) / sourceDistance
    // The negative angle rotates the eye line onto the horizontal.
    val angle = -atan2((leftY - rightY).toDouble(), (leftX - rightX).toDouble())
    val transform = Similarity2(
        scale = scale,
        cosA = cos(angle).toFloat(),
        sinA = sin(angle).toFloat(),
        originX = rightX,
        originY = rightY,
        destX = destinationRightX,
        destY = destinationY,
    )
    val inverseScale = 1f / scale
    val aligned = IntArray(ALIGNED_CROP_PX * ALIGNED_CROP_PX)
    for (y in 0 until ALIGNED_CROP_PX) {
        for (x in 0 until ALIGNED_CROP_PX) {
            val dx = x + 0.5f - destinationRightX
            val dy = y + 0.5f - destinationY
            // Inverse mapping: each output pixel centre is rotated back and scaled by 1/scale
            // around the right-eye midpoint, then sampled bilinearly.
            val sourceX = rightX + inverseScale * (transform.cosA * dx + transform.sinA * dy)
            val sourceY = rightY + inverseScale * (-transform.sinA * dx + transform.cosA * dy)
            aligned[y * ALIGNED_CROP_PX + x] = sampleClamp(pixels, width, height, sourceX, sourceY)
        }
    }
    return AlignedFace(aligned, transform)
}

/**
 * Maps the region's landmarks through the forward similarity and returns their integer bounding
 * box in aligned-crop pixels.
 */
internal fun regionBounds(
    similarity: Similarity2,
    norm: NormLandmarks,
    region: FaceRegion,
    width: Int,
    height: Int,
): CropRect {
    var left = Float.POSITIVE_INFINITY
    var top = Float.POSITIVE_INFINITY
    var right = Float.NEGATIVE_INFINITY
    var bottom = Float.NEGATIVE_INFINITY
    for (index in REGION_LANDMARKS.getValue(region)) {
        val mapped = similarity.forward(norm.imageX(index, width), norm.imageY(index, height))
        left = minOf(left, mapped.first)
        top = minOf(top, mapped.second)
        right = maxOf(right, mapped.first)
        bottom = maxOf(bottom, mapped.second)
    }
    // floor and ceil widen the box to whole pixels; clamping keeps it inside 0 to 192, at least 1
    // pixel wide and high.
    val safeLeft = floor(left).toInt().coerceIn(0, ALIGNED_CROP_PX - 1)
    val safeTop = floor(top).toInt().coerceIn(0, ALIGNED_CROP_PX - 1)
    val safeRight = ceil(right).toInt().coerceIn(safeLeft + 1, ALIGNED_CROP_PX)
    val safeBottom = ceil(bottom).toInt().coerceIn(safeTop + 1, ALIGNED_CROP_PX)
    return CropRect(safeLeft, safeTop, safeRight, safeBottom)
}

/**
 * Variance of the 4-neighbour Laplacian over the luma of the 192-pixel-wide crop; the interior has
 * 190 × 190 = 36,100 samples.
 */
internal fun laplacianVariance(pixels: IntArray): Float {
    val width = ALIGNED_CROP_PX
    val lumaValues = FloatArray(pixels.size) { luma(pixels[it]) }
    var sum = 0.0
    var squares = 0.0
    var count = 0
    for (y in 1 until width - 1) {
        for (x in 1 until width - 1) {
            val index = y * width + x
            val edge = lumaValues[index - 1] + lumaValues[index + 1] + lumaValues[index - width] +
                lumaValues[index + width] - 4f * lumaValues[index]
            sum += edge.toDouble()
            squares += (edge * edge).toDouble()
            count++
        }
    }
    if (count == 0) return 0f
    val mean = sum / count
    val variance = squares / count - mean * mean
    // Rounding can make the variance slightly negative or non-finite; such values are reported as
    // 0.
    return if (variance.isFinite() && variance > 0.0) variance.toFloat() else 0f
}

/**
 * Mean luma of every fourth pixel in each direction inside box, or the whole image when box is
 * null; box edges are truncated to ints and clamped.
 */
internal fun meanLuma(pixels: IntArray, width: Int, height: Int, box: RectF?): Float {
    if (width <= 0 || height <= 0 || pixels.size < width * height) return Float.NaN
    val left = max(0, box?.left?.toInt() ?: 0)
    val top = max(0, box?.top?.toInt() ?: 0)
    val right = minOf(width, box?.right?.toInt() ?: width)
    val bottom = minOf(height, box?.bottom?.toInt() ?: height)
    var sum = 0f
    var count = 0
    for (y in top until bottom step LUMA_SAMPLE_STEP) {
        for (x in left until right step LUMA_SAMPLE_STEP) {
            sum += luma(pixels[y * width + x])
            count++
        }
    }
    // NaN when the inputs or the box leave nothing to sample.
    return if (count == 0) Float.NaN else sum / count
}

/**
 * Share of pixels whose rounded luma is 0 or 255; a pure white pixel has luma 255 and counts.
 */
internal fun clippedFraction(pixels: IntArray): Float {
    if (pixels.isEmpty()) return 0f
    val clipped = pixels.count { luma(it).roundToInt() <= 0 || luma(it).roundToInt() >= 255 }
    return clipped.toFloat() / pixels.size
}

/**
 * Equalises luminance over an 8x8 grid of blocks: each block is scaled toward the mean of all
 * block means, and a pixel whose scaled channels would exceed 255 is scaled back to fit.
 */
fun scaleLumaBlocks(pixels: IntArray): IntArray {
    // 192 / 8 = 24-pixel blocks in an 8 × 8 grid of 64 block means.
    val width = ALIGNED_CROP_PX
    val block = width / LUMA_BLOCKS
    val columns = width / block
    val lumaValues = FloatArray(pixels.size) { luma(pixels[it]) }
    val denom = block * block
    val means = FloatArray(columns * columns)
    for (by in 0 until columns) {
        for (bx in 0 until columns) {
            var s = 0.0
            for (y in by * block until (by + 1) * block) {
                for (x in bx * block until (bx + 1) * block) {
                    s += lumaValues[y * width + x]
                }
            }
            means[by * columns + bx] = (s / denom).toFloat()
        }
    }
    var total = 0.0
    for (m in means) {
        total += m
    }
    // Target is the mean of all 64 block means; each block's gain is target over its own mean.
    val target = (total / means.size).toFloat()
    val result = IntArray(pixels.size)
    for (y in 0 until width) {
        val by = y / block
        for (x in 0 until width) {
            val idx = y * width + x
            val mean = means[by * columns + x / block]
            val pixel = pixels[idx]
            // A black block has no gain to apply and is copied unchanged.
            if (mean == 0f) {
                result[idx] = pixel
                continue
            }
            // Example: block mean 60 and target 120 give gain 2; (200, 100, 50) becomes (400, 200,
            // 100), then peak scaling 255/400 gives (255, 128, 64) after rounding.
            val gain = target / mean
            var r = ((pixel shr 16) and 0xFF) * gain
            var g = ((pixel shr 8) and 0xFF) * gain
            var b = (pixel and 0xFF) * gain
            val peak = maxOf(r, g, b)
            if (peak > 255f) {
                val scale = 255f / peak
                r *= scale
                g *= scale
                b *= scale
            }
            // Alpha is forced opaque and each channel clamped to 0–255.
            result[idx] = (
                0xFF000000.toInt() or
                    (r.roundToInt().coerceIn(0, 255) shl 16) or
                    (g.roundToInt().coerceIn(0, 255) shl 8) or
                    b.roundToInt().coerceIn(0, 255)
                )
        }
    }
    return result
}

/**
 * Mean r/(r+g+b) and g/(r+g+b) of a region's levelled pixels; example (100, 50, 50) adds 0.5 and
 * 0.25.
 */
internal fun chromaMeans(raw: IntArray, shaded: IntArray, bounds: CropRect): RegionChromaResult {
    var sumR = 0.0
    var sumG = 0.0
    var kept = 0
    for (y in bounds.top until bounds.bottom) {
        for (x in bounds.left until bounds.right) {
            val idx = y * ALIGNED_CROP_PX + x
            // A pixel clipped in either crop is skipped, so saturated colour does not skew the
            // averages.
            if (hasClippedChannel(raw[idx]) ||
                hasClippedChannel(shaded[idx])
            ) {
                continue
            }
            val pixel = shaded[idx]
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            // Pixels with any channel at 0 were skipped, so this sum is above 0.
            val sum = r + g + b
            sumR += r / sum.toDouble()
            sumG += g / sum.toDouble()
            kept++
        }
    }
    // No usable pixels gives null chroma and a count of 0.
    if (kept == 0) return RegionChromaResult(null, 0)
    return RegionChromaResult((sumR / kept).toFloat() to (sumG / kept).toFloat(), kept)
}

private fun hasClippedChannel(pixel: Int): Boolean = isClipped((pixel shr 16) and 0xFF) ||
    isClipped((pixel shr 8) and 0xFF) ||
    isClipped(pixel and 0xFF)

/**
 * A channel at 0 or 255 counts as clipped.
 */
private fun isClipped(value: Int): Boolean = value == 0 || value == 255

/**
 * Fits the five anchors to the canonical points with a 3-D similarity, maps the 448 shape
 * landmarks through it and L2-normalises the 1,344 floats.
 */
internal fun shapeVector(norm: NormLandmarks, width: Int, height: Int): FloatArray {
    val source = Array(CANONICAL_ANCHOR_INDEX.size) { anchor ->
        val index = CANONICAL_ANCHOR_INDEX[anchor]
        doubleArrayOf(
            norm.imageX(index, width).toDouble(),
            norm.imageY(index, height).toDouble(),
            norm.imageZ(index, width).toDouble(),
        )
    }
    val target = Array(CANONICAL_ANCHOR_INDEX.size) { anchor ->
        doubleArrayOf(
            CANONICAL_ANCHOR_XYZ[anchor * 3].toDouble(),
            CANONICAL_ANCHOR_XYZ[anchor * 3 + 1].toDouble(),
            CANONICAL_ANCHOR_XYZ[anchor * 3 + 2].toDouble(),
        )
    }
    // Fit from image-space anchors to canonical space, so head position, size and rotation drop
    // out of the shape.
    val similarity = umeyama(source, target)
    val output = FloatArray(SHAPE_LANDMARK_INDICES.size * 3)
    var squaredMagnitude = 0.0
    var cursor = 0
    for (index in SHAPE_LANDMARK_INDICES) {
        val aligned = applySimilarity(
            similarity,
            doubleArrayOf(
                norm.imageX(index, width).toDouble(),
                norm.imageY(index, height).toDouble(),
                norm.imageZ(index, width).toDouble(),
            ),
        )
        // Any non-finite point gives an all-zero vector of full length.
        if (!aligned[0].isFinite() || !aligned[1].isFinite() || !aligned[2].isFinite()) return FloatArray(output.size)
        output[cursor++] = aligned[0].toFloat()
        output[cursor++] = aligned[1].toFloat()
        output[cursor++] = aligned[2].toFloat()
        squaredMagnitude += aligned[0] * aligned[0] + aligned[1] * aligned[1] + aligned[2] * aligned[2]
    }
    val magnitude = sqrt(squaredMagnitude)
    // A near-zero vector is returned unnormalised.
    if (magnitude <= 1e-8) return output
    val inverse = (1.0 / magnitude).toFloat()
    for (index in output.indices) output[index] *= inverse
    return output
}

/**
 * Turns packed normalised xy pairs into pixels; a trailing odd float stays 0.
 */
internal fun normalizedToPixels(normXy: FloatArray, width: Int, height: Int): FloatArray = FloatArray(normXy.size).also {
    for (point in 0 until normXy.size / 2) {
        it[point * 2] = normXy[point * 2] * width
        it[point * 2 + 1] = normXy[point * 2 + 1] * height
    }
}

/**
 * z is scaled by width, as in the rest of this code, so x and z share a unit.
 */
internal fun normalizedToXyz(normXyz: FloatArray, width: Int, height: Int): FloatArray = FloatArray(normXyz.size).also {
    for (point in 0 until normXyz.size / 3) {
        it[point * 3] = normXyz[point * 3] * width
        it[point * 3 + 1] = normXyz[point * 3 + 1] * height
        it[point * 3 + 2] = normXyz[point * 3 + 2] * width
    }
}

/**
 * Mean Euclidean shift per point; with no points the division gives NaN, which fromLandmarks turns
 * into 0 through finiteOrZero.
 */
internal fun meanImageDisplacement(previous: FloatArray, current: FloatArray): Float {
    val points = previous.size / 2
    var sum = 0.0
    for (point in 0 until points) {
        sum += kotlin.math.hypot(
            (current[point * 2] - previous[point * 2]).toDouble(),
            (current[point * 2 + 1] - previous[point * 2 + 1]).toDouble(),
        )
    }
    return (sum / points).toFloat()
}

/**
 * Expression change between a reference measurement and the current one, using the first five
 * tracked points of each as anchors.
 */
fun expressionAgainst(start: FaceMeasurement, current: FaceMeasurement, width: Int, height: Int): Float {
    if (start.trackNormXy.size < ANCHOR_POINTS * 2 ||
        current.trackNormXy.size < ANCHOR_POINTS * 2
    ) {
        return 0f
    }
    return expressionMotion(
        previousAnchors = normalizedToPixels(start.trackNormXy.copyOf(ANCHOR_POINTS * 2), width, height),
        currentAnchors = normalizedToPixels(current.trackNormXy.copyOf(ANCHOR_POINTS * 2), width, height),
        previousEyes = normalizedToPixels(start.eyeNormXy, width, height),
        currentEyes = normalizedToPixels(current.eyeNormXy, width, height),
        previousLips = normalizedToPixels(start.lipNormXy, width, height),
        currentLips = normalizedToPixels(current.lipNormXy, width, height),
        // Motion is scaled by the current frame's inter-eye distance.
        interEye = current.interEyePx,
    )
}

/**
 * Fits a homography to the anchors, maps the previous eye and lip points through it, and reports
 * the larger mean residual over inter-eye distance.
 */
fun expressionMotion(
    previousAnchors: FloatArray,
    currentAnchors: FloatArray,
    previousEyes: FloatArray,
    currentEyes: FloatArray,
    previousLips: FloatArray,
    currentLips: FloatArray,
    interEye: Float,
): Float {
    if (interEye < 1f) return 0f
    if (previousAnchors.size < ANCHOR_POINTS * 2 || currentAnchors.size < ANCHOR_POINTS * 2) return 0f
    // The anchor homography removes head motion before eye and lip displacement is measured.
    val homography = solveHomography(previousAnchors, currentAnchors) ?: return 0f

    // The larger of eye and lip motion is reported.
    fun groupMotion(previous: FloatArray, current: FloatArray): Float {
        // Fewer than two points, or mismatched arrays, count as no motion.
        if (previous.size < 4 || previous.size != current.size) return 0f
        var sum = 0.0
        val points = previous.size / 2
        for (point in 0 until points) {
            val mapped = applyHomography(homography, previous[point * 2], previous[point * 2 + 1]) ?: return 0f
            sum += kotlin.math.hypot(
                (mapped.first - current[point * 2]).toDouble(),
                (mapped.second - current[point * 2 + 1]).toDouble(),
            )
        }
        val innerPx = (sum / points).toFloat()
        // Example: a 6-pixel mean residual with eyes 60 pixels apart gives 0.1; under 2.5 pixels
        // it is 0.
        if (innerPx < EXPRESSION_MIN_PX) return 0f
        return finiteOrZero(innerPx / interEye)
    }
    val eyeMotion = groupMotion(previousEyes, currentEyes)
    val lipMotion = groupMotion(previousLips, currentLips)
    return maxOf(eyeMotion, lipMotion)
}

/**
 * RMS error of the tracked points after the best-fitting homography, over inter-eye distance;
 * example 1.2 pixels with eyes 60 apart gives 0.02.
 */
fun planarResidual(previous: FloatArray, current: FloatArray, interEye: Float): Float {
    if (interEye < 1f) return 0f
    val homography = solveHomography(previous, current) ?: return 0f
    var sum = 0.0
    val points = previous.size / 2
    for (point in 0 until points) {
        val mapped = applyHomography(homography, previous[point * 2], previous[point * 2 + 1]) ?: return 0f
        val dx = mapped.first - current[point * 2]
        val dy = mapped.second - current[point * 2 + 1]
        sum += dx * dx + dy * dy
    }
    return finiteOrZero((sqrt(sum / points) / interEye).toFloat())
}

/**
 * RMS error of the 3-D tracked points after the best-fitting similarity, over inter-eye distance.
 */
fun rigidResidual(previous: FloatArray, current: FloatArray, interEye: Float): Float {
    if (interEye < 1f) return 0f
    val source = rows3(previous)
    val destination = rows3(current)
    val similarity = umeyama(source, destination)
    // Degenerate input can leave the fit non-finite; no residual is reported then.
    if (!similarity.scale.isFinite() ||
        !similarity.translation.all { it.isFinite() } ||
        !similarity.rotation.all { row -> row.all { it.isFinite() } }
    ) {
        return 0f
    }
    var sum = 0.0
    for (point in source.indices) {
        val mapped = applySimilarity(similarity, source[point])
        val dx = mapped[0] - destination[point][0]
        val dy = mapped[1] - destination[point][1]
        val dz = mapped[2] - destination[point][2]
        sum += dx * dx + dy * dy + dz * dz
    }
    return finiteOrZero((sqrt(sum / source.size) / interEye).toFloat())
}

/**
 * Packs flat xyz floats into one row per point.
 */
private fun rows3(values: FloatArray): Array<DoubleArray> = Array(values.size / 3) { row ->
    doubleArrayOf(
        values[row * 3].toDouble(),
        values[row * 3 + 1].toDouble(),
        values[row * 3 + 2].toDouble(),
    )
}

/**
 * Least-squares homography by the direct linear transform: two equations per point pair, with the
 * solution taken from the smallest eigenvector of AᵀA.
 */
private fun solveHomography(source: FloatArray, destination: FloatArray): Array<DoubleArray>? {
    val points = source.size / 2
    val sourceRows = Array(points) {
        doubleArrayOf(source[it * 2].toDouble(), source[it * 2 + 1].toDouble())
    }
    val destinationRows = Array(points) {
        doubleArrayOf(destination[it * 2].toDouble(), destination[it * 2 + 1].toDouble())
    }
    // Direct-linear equations amplify pixel-magnitude terms. Normalise the two coordinate
    // frames independently (Hartley), solve in the conditioned domain, then destandardise.
    val (sourceNormalized, sourceTransform) = normalizePoints(sourceRows) ?: return null
    val (destinationNormalized, destinationTransform) = normalizePoints(destinationRows) ?: return null

    // 9 × 9 normal matrix AᵀA built up one equation row at a time, so A is never stored.
    val ata = Array(9) { DoubleArray(9) }
    fun accumulate(row: DoubleArray) {
        for (i in row.indices) for (j in row.indices) ata[i][j] += row[i] * row[j]
    }
    for (point in 0 until points) {
        val x = sourceNormalized[point][0]
        val y = sourceNormalized[point][1]
        val u = destinationNormalized[point][0]
        val v = destinationNormalized[point][1]
        // From u·(h7·x + h8·y + h9) = h1·x + h2·y + h3, and likewise for v in the second row.
        accumulate(doubleArrayOf(-x, -y, -1.0, 0.0, 0.0, 0.0, x * u, y * u, u))
        accumulate(doubleArrayOf(0.0, 0.0, 0.0, -x, -y, -1.0, x * v, y * v, v))
    }
    // The eigenvector of the smallest eigenvalue minimises the equation error for a unit-length
    // solution.
    val (eigenvalues, eigenvectors) = jacobiEigen(ata)
    var minIndex = 0
    for (index in 1 until eigenvalues.size) if (eigenvalues[index] < eigenvalues[minIndex]) minIndex = index
    val solution = DoubleArray(9) { eigenvectors[it][minIndex] }
    val normalizedHomography = arrayOf(
        doubleArrayOf(solution[0], solution[1], solution[2]),
        doubleArrayOf(solution[3], solution[4], solution[5]),
        doubleArrayOf(solution[6], solution[7], solution[8]),
    )
    // Undoes the conditioning: H = T_destination⁻¹ · H_normalised · T_source.
    var homography = multiply(
        multiply(invertSimilarity(destinationTransform), normalizedHomography),
        sourceTransform,
    )
    // Scaled so the bottom-right entry is 1, unless it is too close to 0.
    val scale = homography[2][2]
    if (abs(scale) > 1e-8) {
        for (row in homography) {
            for (column in row.indices) row[column] /= scale
        }
    }
    if (!homography.all { row -> row.all { it.isFinite() } }) return null
    return homography
}

/**
 * Moves the centroid to the origin and scales so the mean distance is √2; example (0,0), (2,0),
 * (0,2), (2,2) have centre (1,1) and mean distance √2, so they map to (±1, ±1).
 */
private fun normalizePoints(points: Array<DoubleArray>): Pair<Array<DoubleArray>, Array<DoubleArray>>? {
    var centerX = 0.0
    var centerY = 0.0
    for (point in points) {
        centerX += point[0]
        centerY += point[1]
    }
    centerX /= points.size
    centerY /= points.size
    var distance = 0.0
    for (point in points) distance += kotlin.math.hypot(point[0] - centerX, point[1] - centerY)
    distance /= points.size
    // Points that all coincide cannot be conditioned, and the homography fails.
    if (distance < 1e-8) return null
    val scale = sqrt(2.0) / distance
    val transform = arrayOf(
        doubleArrayOf(scale, 0.0, -scale * centerX),
        doubleArrayOf(0.0, scale, -scale * centerY),
        doubleArrayOf(0.0, 0.0, 1.0),
    )
    val normalized = Array(points.size) { doubleArrayOf((points[it][0] - centerX) * scale, (points[it][1] - centerY) * scale) }
    return normalized to transform
}

/**
 * Inverts the scale-and-translate matrices made by normalizePoints; it reads the scale from
 * [0][0], so it fits that shape alone.
 */
private fun invertSimilarity(transform: Array<DoubleArray>): Array<DoubleArray> {
    val scale = transform[0][0]
    return arrayOf(
        doubleArrayOf(1.0 / scale, 0.0, -transform[0][2] / scale),
        doubleArrayOf(0.0, 1.0 / scale, -transform[1][2] / scale),
        doubleArrayOf(0.0, 0.0, 1.0),
    )
}

/**
 * Projective divide; a denominator under 1e-8 or a non-finite result gives null.
 */
private fun applyHomography(homography: Array<DoubleArray>, x: Float, y: Float): Pair<Float, Float>? {
    val w = homography[2][0] * x + homography[2][1] * y + homography[2][2]
    if (abs(w) < 1e-8) return null
    val mappedX = (homography[0][0] * x + homography[0][1] * y + homography[0][2]) / w
    val mappedY = (homography[1][0] * x + homography[1][1] * y + homography[1][2]) / w
    if (!mappedX.isFinite() || !mappedY.isFinite()) return null
    return mappedX.toFloat() to mappedY.toFloat()
}

/**
 * Umeyama's least-squares similarity (scale, rotation, translation) from source to target points.
 */
private fun umeyama(source: Array<DoubleArray>, target: Array<DoubleArray>): Similarity3 {
    val sourceMean = centroid(source)
    val targetMean = centroid(target)
    var sourceVariance = 0.0
    val covariance = Array(3) { DoubleArray(3) }
    for (point in source.indices) {
        val centered = DoubleArray(3) { source[point][it] - sourceMean[it] }
        val targetCentered = DoubleArray(3) { target[point][it] - targetMean[it] }
        sourceVariance += centered[0] * centered[0] + centered[1] * centered[1] + centered[2] * centered[2]
        for (row in 0..2) {
            for (column in 0..2) {
                // Cross-covariance of target against source, divided by the point count.
                covariance[row][column] += targetCentered[row] * centered[column] / source.size
            }
        }
    }
    sourceVariance /= source.size
    val svd = svd3(covariance)
    val u = svd.first
    val s = svd.second
    val v = svd.third
    var rotation = multiply(u, transpose(v))
    // A reflection is turned into a proper rotation by flipping U's third column and the smallest
    // singular value.
    if (determinant(rotation) < 0.0) {
        for (row in u.indices) u[row][2] = -u[row][2]
        s[2] = -s[2]
        rotation = multiply(u, transpose(v))
    }
    // Scale is the sum of singular values over the source variance; a flat, single-point source
    // falls back to 1.
    val scale = if (sourceVariance > 1e-12) (s[0] + s[1] + s[2]) / sourceVariance else 1.0
    // Translation maps the scaled, rotated source centroid onto the target centroid.
    val translation = DoubleArray(3) { targetMean[it] - scale * (rotation[it][0] * sourceMean[0] + rotation[it][1] * sourceMean[1] + rotation[it][2] * sourceMean[2]) }
    return Similarity3(scale, rotation, translation)
}

private fun applySimilarity(transform: Similarity3, point: DoubleArray): DoubleArray {
    val rotated = applyRotation(transform.rotation, point, DoubleArray(3))
    return DoubleArray(3) { transform.scale * rotated[it] + transform.translation[it] }
}

/**
 * Rotates point and adds translation; applySimilarity passes a zero translation.
 */
private fun applyRotation(rotation: Array<DoubleArray>, point: DoubleArray, translation: DoubleArray): DoubleArray = DoubleArray(3) {
    rotation[it][0] * point[0] + rotation[it][1] * point[1] + rotation[it][2] * point[2] + translation[it]
}

private fun centroid(points: Array<DoubleArray>): DoubleArray {
    val sum = DoubleArray(3)
    for (point in points) {
        sum[0] += point[0]
        sum[1] += point[1]
        sum[2] += point[2]
    }
    return DoubleArray(3) { sum[it] / points.size }
}

/**
 * 3 × 3 SVD via the eigen-decomposition of MᵀM: V holds its eigenvectors, the singular values are
 * square roots of its eigenvalues and U = M·V / σ.
 */
private fun svd3(matrix: Array<DoubleArray>): Triple<Array<DoubleArray>, DoubleArray, Array<DoubleArray>> {
    val ata = Array(3) { DoubleArray(3) }
    for (row in 0..2) for (column in 0..2) {
        var value = 0.0
        for (point in 0..2) value += matrix[point][row] * matrix[point][column]
        ata[row][column] = value
    }
    val (eigenvalues, eigenvectors) = jacobiEigen(ata)
    // Columns are ordered by eigenvalue size, largest first.
    val order = arrayOf(0, 1, 2).sortedByDescending { abs(eigenvalues[it]) }
    val v = Array(3) { row -> DoubleArray(3) { column -> eigenvectors[row][order[column]] } }
    val singular = DoubleArray(3) { sqrt(max(eigenvalues[order[it]], 0.0)) }
    val u = Array(3) { DoubleArray(3) }
    for (column in 0..2) {
        // Columns with a singular value at or under 1e-10 are filled in by the next loop.
        if (!(singular[column] > 1e-10)) continue
        val vector = columnOf(v, column)
        val rotated = multiplyVector(matrix, vector)
        for (row in 0..2) u[row][column] = rotated[row] / singular[column]
    }
    for (column in 0..2) {
        if (singular[column] > 1e-10) continue
        val leftIndexes = (0..2).filter { singular[it] > 1e-10 }
        val vector = when {
            // With two good columns the third is their cross product; with one, it is crossed with
            // a coordinate axis not parallel to it.
            leftIndexes.size >= 2 -> normalize(cross(columnOf(u, leftIndexes[0]), columnOf(u, leftIndexes[1])))
            leftIndexes.size == 1 -> normalize(cross(columnOf(u, leftIndexes[0]), if (abs(columnOf(u, leftIndexes[0])[0]) < 0.9) doubleArrayOf(1.0, 0.0, 0.0) else doubleArrayOf(0.0, 1.0, 0.0)))
            else -> doubleArrayOf(if (column == 0) 1.0 else 0.0, if (column == 1) 1.0 else 0.0, if (column == 2) 1.0 else 0.0)
        }
        for (row in 0..2) u[row][column] = vector[row]
    }
    // Flip each left column whose pairing with its mapped right column is negative.
    for (column in 0..2) {
        // Columns filled in by cross products are left as they are.
        if (singular[column] <= 1e-10) continue
        val rotated = multiplyVector(matrix, columnOf(v, column))
        val left = columnOf(u, column)
        val dot = rotated[0] * left[0] + rotated[1] * left[1] + rotated[2] * left[2]
        if (dot < 0.0) {
            for (row in 0..2) u[row][column] = -u[row][column]
        }
    }
    return Triple(u, singular, v)
}

/**
 * Cyclic Jacobi for a symmetric matrix: up to 12 sweeps of plane rotations, each zeroing one
 * off-diagonal pair and accumulating the rotation into the eigenvector columns.
 */
private fun jacobiEigen(input: Array<DoubleArray>): Pair<DoubleArray, Array<DoubleArray>> {
    val size = input.size
    val matrix = Array(size) { input[it].copyOf() }
    val vectors = Array(size) { DoubleArray(size) { column -> if (it == column) 1.0 else 0.0 } }
    repeat(12) {
        var offDiagonal = 0.0
        for (p in 0 until size) for (q in p + 1 until size) offDiagonal += abs(matrix[p][q])
        // Once the off-diagonal sum falls under 1e-18, the remaining sweeps do no rotations.
        if (offDiagonal < 1e-18) return@repeat
        for (p in 0 until size) for (q in p + 1 until size) {
            if (abs(matrix[p][q]) < 1e-18) continue
            // theta, t, c and s give the rotation angle that makes the rotated [p][q] entry
            // exactly 0.
            val theta = (matrix[q][q] - matrix[p][p]) / (2.0 * matrix[p][q])
            val t = (if (theta < 0.0) -1.0 else 1.0) / (abs(theta) + sqrt(theta * theta + 1.0))
            val c = 1.0 / sqrt(t * t + 1.0)
            val s = t * c
            for (index in 0 until size) {
                if (index == p || index == q) continue
                val ip = matrix[index][p]
                val iq = matrix[index][q]
                matrix[index][p] = c * ip - s * iq
                matrix[p][index] = matrix[index][p]
                matrix[index][q] = s * ip + c * iq
                matrix[q][index] = matrix[index][q]
            }
            val pp = matrix[p][p]
            val qq = matrix[q][q]
            val pq = matrix[p][q]
            matrix[p][p] = c * c * pp - 2.0 * s * c * pq + s * s * qq
            matrix[q][q] = s * s * pp + 2.0 * s * c * pq + c * c * qq
            matrix[p][q] = 0.0
            matrix[q][p] = 0.0
            for (index in 0 until size) {
                val vp = vectors[index][p]
                val vq = vectors[index][q]
                vectors[index][p] = c * vp - s * vq
                vectors[index][q] = s * vp + c * vq
            }
        }
    }
    // Eigenvalues come from the diagonal, unsorted; column i of the second matrix is the
    // eigenvector for value i.
    return DoubleArray(size) { matrix[it][it] } to vectors
}

/**
 * Plain matrix product of row-major arrays.
 */
private fun multiply(left: Array<DoubleArray>, right: Array<DoubleArray>): Array<DoubleArray> = Array(left.size) { row ->
    DoubleArray(right[0].size) { column -> right.indices.sumOf { index -> left[row][index] * right[index][column] } }
}

private fun transpose(matrix: Array<DoubleArray>): Array<DoubleArray> = Array(matrix[0].size) { row -> DoubleArray(matrix.size) { matrix[it][row] } }

/**
 * Cofactor expansion along the first row of a 3 × 3 matrix.
 */
private fun determinant(matrix: Array<DoubleArray>): Double = matrix[0][0] * (matrix[1][1] * matrix[2][2] - matrix[1][2] * matrix[2][1]) -
    matrix[0][1] * (matrix[1][0] * matrix[2][2] - matrix[1][2] * matrix[2][0]) +
    matrix[0][2] * (matrix[1][0] * matrix[2][1] - matrix[1][1] * matrix[2][0])

private fun columnOf(matrix: Array<DoubleArray>, column: Int): DoubleArray = DoubleArray(matrix.size) { matrix[it][column] }

private fun multiplyVector(matrix: Array<DoubleArray>, vector: DoubleArray): DoubleArray = DoubleArray(matrix.size) { row ->
    matrix[row][0] * vector[0] + matrix[row][1] * vector[1] + matrix[row][2] * vector[2]
}

private fun cross(left: DoubleArray, right: DoubleArray): DoubleArray = doubleArrayOf(
    left[1] * right[2] - left[2] * right[1],
    left[2] * right[0] - left[0] * right[2],
    left[0] * right[1] - left[1] * right[0],
)

/**
 * Unit vector; a length under 1e-12 leaves the vector unscaled.
 */
private fun normalize(vector: DoubleArray): DoubleArray {
    val length = sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2])
    val denominator = if (length > 1e-12) length else 1.0
    return doubleArrayOf(vector[0] / denominator, vector[1] / denominator, vector[2] / denominator)
}

/**
 * Bilinear sample with edges clamped; example x = 10.25 with channel values 100 and 200 at columns
 * 10 and 11 gives 125.
 */
internal fun sampleClamp(pixels: IntArray, width: Int, height: Int, x: Float, y: Float): Int {
    val left = floor(x).toInt()
    val top = floor(y).toInt()
    val dx = x - left
    val dy = y - top
    fun pixel(px: Int, py: Int): Int = pixels[py.coerceIn(0, height - 1) * width + px.coerceIn(0, width - 1)]
    fun channel(color: Int, shift: Int): Int = (color ushr shift) and 0xFF
    val p00 = pixel(left, top)
    val p10 = pixel(left + 1, top)
    val p01 = pixel(left, top + 1)
    val p11 = pixel(left + 1, top + 1)
    fun bilinear(shift: Int): Int {
        val a = channel(p00, shift)
        val b = channel(p10, shift)
        val c = channel(p01, shift)
        val d = channel(p11, shift)
        val upper = a + (b - a) * dx
        val lower = c + (d - c) * dx
        return (upper + (lower - upper) * dy).roundToInt().coerceIn(0, 255)
    }
    // Alpha is forced opaque.
    return 0xFF000000.toInt() or (bilinear(16) shl 16) or (bilinear(8) shl 8) or bilinear(0)
}

/**
 * Channel at shift scaled to 0..1.
 */
internal fun channelUnit(color: Int, shift: Int): Float = ((color ushr shift) and 0xFF) / 255f

/**
 * Rec. 601 luma weights on 0–255 channels.
 */
private fun luma(color: Int): Float {
    fun channel(shift: Int) = (color ushr shift and 0xFF)
    return 0.299f * channel(16) + 0.587f * channel(8) + 0.114f * channel(0)
}

/**
 * Scales vector to unit length in place; a near-zero vector is left unchanged.
 */
internal fun l2Normalize(vector: FloatArray) {
    var sum = 0.0
    for (value in vector) sum += (value * value).toDouble()
    val norm = sqrt(sum)
    if (norm <= 1e-8) return
    val inverse = (1.0 / norm).toFloat()
    for (index in vector.indices) vector[index] *= inverse
}

/** Returns [value] when it is finite, otherwise 0. */
internal fun finiteOrZero(value: Float): Float = if (value.isFinite()) value else 0f
