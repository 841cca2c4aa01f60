/*
 * Runs one face clock session: camera bitmaps go through a mailbox to a coroutine loop that
 * measures the newest frame with pooled face models and feeds each measurement to a
 * FaceClockController, which decides whether to prompt, warn, collect samples or ask for a match.
 * start() launches the loop on Dispatchers.Default and begins loading stored face templates
 * alongside it, offer() queues frames while accepting is set, and close() cancels the loop and
 * blocks until it has finished. Frames kept as samples build up in kept until a match attempt, a
 * warning or a frame without exactly one face recycles them. A match encodes the chosen frames,
 * may score them for spoofing, compares them against the gallery and looks up the employee. Each
 * failure path clears accepting and calls emitFailed; debug looks go to the optional sink.
 */
package com.quavalia.core.data.face

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.quavalia.core.data.face.debug.FaceDebugSink
import com.quavalia.core.data.face.debug.captureFaceDebugLook
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.ShownFaceWarning
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.AmbientLight
import com.quavalia.core.domain.face.BoxPresence
import com.quavalia.core.domain.face.ClockRefusal
import com.quavalia.core.domain.face.ClockSignal
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.FaceClockController
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.LeanPrompt
import com.quavalia.core.domain.face.MatchDecision
import com.quavalia.core.domain.face.StoredFaceRow
import com.quavalia.core.domain.face.SunlightHint
import com.quavalia.core.domain.face.debug.FaceDebugLook
import com.quavalia.core.domain.face.holdClockWarning
import com.quavalia.core.domain.face.selectActivePacks
import com.quavalia.core.domain.face.spoofChecksActive
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.toEpochMillisTimestamp
import java.time.ZonedDateTime
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Runs the on-device face clock for one capture session.
 *
 * Source frames kept as samples are held in [kept] until they are matched or recycled.
 */
class FaceClipSession(
    context: Context,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val settingRepository: SettingRepository,
    private val flashSessionState: FlashSessionState,
    private val deviceToggles: DeviceToggleStore,
    private val debug: FaceDebugSink? = null,
    private val onEvent: suspend (FaceClipEvent) -> Unit,
) {

    /**
     * The application context, not the caller's, is what FaceModelPool.acquire receives.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Carries frames from offer() to the loop; it is drained when the loop ends and again in
     * close().
     */
    private val mailbox = BitmapMailbox()

    /**
     * Gates both offer() and the loop condition: start() sets it, and close() or any failure
     * clears it.
     */
    private val accepting = AtomicBoolean(false)
    /**
     * Set only by close(); emitFailed checks it so that no Failed event is sent once the session
     * is closed.
     */
    private val closed = AtomicBoolean(false)

    /**
     * The loop job, kept so that close() can cancel and join it.
     */
    private var job: Job? = null
    /**
     * Started as the first step of the loop, as a child of the loop job. It is never reset, so
     * every later gallery rebuild awaits the same completed result.
     */
    private var galleryLoad: Deferred<StoredFaces>? = null
    /**
     * Non-null only while the loop holds acquired models; recycleKept uses it to discard part
     * encodes.
     */
    private var models: FaceModels? = null
    /**
     * Employee id to template pack, built on the first single-face frame and set back to null on
     * any other frame. A rebuild runs packsWithReferenceFaces again over the cached stored faces.
     */
    private var gallery: Map<String, FaceTemplatePack>? = null

    private val random = Random.Default
    /**
     * now reads frameTime, which handle() sets just before onPresence. nextPrompt picks a
     * LeanPrompt uniformly at random. onEmptyGap clears the sunlight hint and the spoof warning
     * memory.
     */
    private val controller = FaceClockController(
        now = { frameTime },
        nextPrompt = { LeanPrompt.entries[random.nextInt(LeanPrompt.entries.size)] },
        onEmptyGap = {
            sunlightHint.reset()
            spoofWarned = false
        },
    )

    /**
     * Owns the bitmaps of the kept samples, in arrival order, until recycleKept recycles them.
     */
    private val kept = ArrayList<KeptFace>()
    /**
     * The measurement taken when a prompt appeared; yawAndGrowth measures yaw and area change
     * against it.
     */
    private var promptPose: FaceMeasurement? = null
    /** Consecutive single-face looks. */
    private var lookFrames = 0
    /** Summed measure() time in nanoseconds across those looks. */
    private var lookMeasureNs = 0L
    /**
     * The last single-face measurement, passed to measure() as the prior; it is cleared by any
     * other presence.
     */
    private var previous: FaceMeasurement? = null
    /**
     * Set after an identification and cleared by any frame that is not a single face; its negation
     * feeds the measurement schedule.
     */
    private var settled = false
    /**
     * Passed to holdClockWarning with each signal and replaced by its latched result;
     * warnAndContinue sets it directly.
     */
    private var latchedWarning: ClockRefusal? = null
    /**
     * A specific warning that withLatchedWarning puts in place of a generic Warning assessment.
     */
    private var latchedShown: ShownFaceWarning? = null
    /**
     * Remembers an earlier Deepfake refusal, so a second one shows the step-away warning.
     */
    private var spoofWarned = false
    /**
     * The anchor that liveExpression measures expression motion against.
     */
    private var lifeOrigin: FaceMeasurement? = null

    /**
     * Wall-clock milliseconds of the frame being handled.
     */
    private var frameTime: Long = 0L

    /**
     * Fed the median clipped fraction of each look; its answer chooses the MoveOutOfSunlight
     * warning.
     */
    private val sunlightHint = SunlightHint()

    /** Whether the clock controller has locked the session after a spoof. */
    fun isSpoofLocked(): Boolean = controller.isSpoofLocked

    /**
     * Sets accepting before launching, so frames offered at once are queued instead of recycled.
     * The loop body runs on Dispatchers.Default.
     */
    fun start(scope: CoroutineScope) {
        accepting.set(true)
        val job = scope.launch(Dispatchers.Default) {
            // Loads templates while the models are being acquired, so the first single-face frame
            // may find them ready.
            galleryLoad = async { loadStoredFaces() }

            // Cancellation is rethrown rather than reported. Any other error stops intake and
            // reports a failure without entering the loop.
            val acquired = try {
                FaceModelPool.acquire(appContext)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                Timber.e(error, "Face models unavailable")
                accepting.set(false)
                emitFailed()
                return@launch
            }

            // Published so that recycleKept and close() can reach the models.
            models = acquired
            try {
                loop(acquired)
            } finally {
                // Runs on normal exit, on break and on cancellation. models is cleared only while
                // it is still the instance acquired here.
                recycleKept()
                mailbox.drain()
                if (models === acquired) models = null
            }
        }
        // Stored for close(), which cancels and joins it.
        this.job = job
    }

    /**
     * Hands a camera frame to the session. Anything that is not a bitmap is ignored;
     * a bitmap that is not queued is recycled here.
     */
    fun offer(frame: Any) {
        // Non-bitmap frames are dropped without any cleanup.
        if (frame !is Bitmap) return
        // Once a frame is offered, the session owns it: it is either queued or recycled right
        // here.
        if (accepting.get() && !frame.isRecycled) {
            mailbox.offer(frame)
        } else {
            if (!frame.isRecycled) frame.recycle()
        }
    }

    /** Ends the session, releasing models and kept frames. */
    fun close() {
        // closed is set first, so an emitFailed reached during teardown sends nothing.
        closed.set(true)
        accepting.set(false)
        val job = this.job
        job?.cancel()
        // runBlocking blocks the calling thread until the loop's finally block has run.
        job?.let { runBlocking { it.join() } }
        // These steps also clear state when start() was never called and job is null.
        models = null
        recycleKept()
        mailbox.drain()
    }

    /**
     * Each pass keeps only the newest frame, waits until a measurement is due, measures the frame,
     * updates the look counters, hands it to handle() and schedules the next pass. The loop ends
     * on cancellation, when accepting is cleared, when measure fails, or when handle returns true.
     */
    private suspend fun loop(models: FaceModels) {
        publishDebugFacts()
        // The frame currently held: polled from the mailbox but not yet
        // measured. It is recycled when replaced or when the loop ends.
        var held: Bitmap? = null
        // elapsedRealtime millis at which the next measurement may run; it is 0 before the first
        // measurement.
        var nextMeasureAt = 0L

        try {
            while (coroutineContext.isActive && accepting.get()) {
                // Keep only the newest frame; the older one is recycled here.
                val fresh = mailbox.poll()
                // A newer frame replaces the held one, so frames that arrive during a wait are
                // skipped.
                if (fresh != null) {
                    held?.let { if (!it.isRecycled) it.recycle() }
                    held = fresh
                }
                val bitmap = held
                if (bitmap == null) {
                    // Polls the mailbox again after 20 ms when no frame is held.
                    delay(20L)
                    continue
                }

                // Wait until the next measurement is due; the schedule is derived
                // from the previous measurement's presence.
                val waitMs = millisUntilNextMeasure(nextMeasureAt, SystemClock.elapsedRealtime())
                // Looping back instead of measuring lets a frame that arrives during the wait
                // replace the held one, so the frame measured is the newest one at the due time.
                if (waitMs > 0) {
                    delay(waitMs) // frame stays held
                    continue
                }
                // Cleared before measuring so that the outer catch cannot recycle a frame that
                // measure or handle now owns.
                held = null

                // The frame is no longer held: it is recycled here on failure,
                // otherwise passed on to handle().
                val measuredAt = SystemClock.elapsedRealtime()
                val measureStarted = System.nanoTime()
                val measurement =
                    try {
                        models.measure(bitmap, previous, false)
                    } catch (cause: CancellationException) {
                        // Recycle the frame and let the cancellation propagate.
                        if (!bitmap.isRecycled) bitmap.recycle()
                        throw cause
                    } catch (t: Exception) {
                        // Log, stop accepting frames and report the failure.
                        if (!bitmap.isRecycled) bitmap.recycle()
                        Timber.e(t, "Face measure failed")
                        accepting.set(false)
                        emitFailed()
                        break
                    }

                // Only the measure() time counts toward lookMeasureNs.
                val measureNs = System.nanoTime() - measureStarted
                // For example, three single-face frames of 40 ms each leave lookFrames at 3 and
                // lookMeasureNs at 120,000,000.
                if (measurement.presence == BoxPresence.One) {
                    lookFrames++
                    lookMeasureNs += measureNs
                } else {
                    // Any non-single verdict resets the counters.
                    lookFrames = 0
                    lookMeasureNs = 0L
                }
                // handle() takes ownership of the bitmap: it either keeps it as a sample or
                // recycles it.
                val doStop = handle(models, bitmap, measurement)
                // settled is cleared after handle(), so the next schedule uses the unsettled
                // timing.
                if (measurement.presence != BoxPresence.One) {
                    // Not a single face: no longer settled.
                    settled = false
                }
                // The schedule uses this measurement's presence and whether the session is not
                // settled.
                nextMeasureAt = nextMeasureAtMs(measuredAt, measurement.presence, !settled)
                // The break comes after scheduling; handle returns true only on failure paths.
                if (doStop) break
            }
        } catch (t: Throwable) {
            // An exception, such as cancellation during delay, must not leak the held frame.
            held?.let { if (!it.isRecycled) it.recycle() }
            throw t
        }
        // Recycle a frame still held at exit.
        held?.let { if (!it.isRecycled) it.recycle() }
    }

    /**
     * Handle one classified frame.
     *
     * Returns the match result when the clock asks for a match, true when the face gallery could
     * not be loaded, and false otherwise.
     */
    private suspend fun handle(models: FaceModels, frame: Bitmap, measurement: FaceMeasurement): Boolean {
        // The size is read up front because the frame may be recycled or handed to kept before
        // exposureOf needs it.
        val frameWidth = frame.width
        val frameHeight = frame.height
        // A single face builds the gallery once; any other presence resets every per-face anchor
        // below.
        if (measurement.presence == BoxPresence.One) {
            if (gallery == null) {
                try {
                    // Use the pending load if there is one, otherwise load the stored faces now.
                    val load = galleryLoad
                    // Awaiting the completed deferred returns the cached result; a failed load
                    // rethrows its error here.
                    val stored = load?.await() ?: loadStoredFaces()
                    gallery = packsWithReferenceFaces(stored.packs, stored.avatars, models)
                } catch (cancelled: CancellationException) {
                    // Recycle the frame before rethrowing the cancellation.
                    if (!frame.isRecycled) frame.recycle()
                    throw cancelled
                } catch (error: Exception) {
                    Timber.e(error, "Face gallery was not loaded")
                    accepting.set(false)
                    if (!frame.isRecycled) frame.recycle()
                    emitFailed()
                    return true
                }
            }
            previous = measurement
        } else {
            // Dropping the samples makes sure a look never mixes frames from different faces.
            gallery = null
            previous = null
            promptPose = null
            lifeOrigin = null
            recycleKept()
        }

        // Set before onPresence so that the controller's now reads this frame's time.
        frameTime = System.currentTimeMillis()
        val presenceSignal = controller.onPresence(measurement.presence)
        // The first prompt anchors the pose at this frame.
        if (promptPose == null && presenceSignal is ClockSignal.ShowPrompt) {
            promptPose = measurement
        }
        // Computed before the sample branch, so the first kept sample still uses its own
        // expression estimate.
        val (yawDelta, growth) = yawAndGrowth(measurement)
        val expression = liveExpression(measurement, frameWidth, frameHeight)
        val sampleSignal: ClockSignal? =
            if (measurement.kept && deliversSample(presenceSignal)) {
                if (lifeOrigin == null) lifeOrigin = measurement
                kept.add(KeptFace(frame, measurement))
                scheduleChosen(models, kept)
                // The controller judges liveness from motion, residuals, yaw and growth, then
                // returns a signal or null.
                controller.onKeptSample(
                    measurement.motion,
                    measurement.planarResidual,
                    measurement.rigidResidual,
                    yawDelta,
                    growth,
                    expression,
                    measurement.yawDegrees,
                    measurement.pitchDegrees,
                )
            } else {
                // Frames that are not kept as samples are recycled here.
                if (!frame.isRecycled) frame.recycle()
                null
            }

        val signal = combine(presenceSignal, sampleSignal)
        // A prompt restarts the pose and life anchors; anything but collecting clears them.
        if (signal is ClockSignal.ShowPrompt) {
            promptPose = measurement
            lifeOrigin = measurement
        } else if (signal !is ClockSignal.Collecting) {
            promptPose = null
            lifeOrigin = null
        }
        // Uses the saved size, because the frame may already be recycled.
        val exposure = exposureOf(measurement, frameWidth, frameHeight)
        // decision.display is the signal shown, and decision.latched carries over to the next
        // frame.
        val decision = holdClockWarning(signal, latchedWarning)
        latchedWarning = decision.latched
        // Drop the shown warning when a new warning arrives or none is latched.
        if (signal is ClockSignal.Warn || decision.latched == null) latchedShown = null
        // A warning discards the samples and shows the display signal without the latched
        // override, since latchedShown was just cleared.
        if (signal is ClockSignal.Warn) {
            recycleKept()
            onEvent(guidance(decision.display, exposure, converged = false))
        } else if (signal == ClockSignal.Match) {
            return match(models, exposure)
        } else {
            val event = guidance(decision.display, exposure, converged = false).withLatchedWarning()
            onEvent(event)
        }
        return false
    }

    // Matches the current look against the gallery and decides how the clock reacts.
    private suspend fun match(models: FaceModels, exposure: FaceExposureTarget?): Boolean {
        // Takes a copy of the frames and counters before recycleKept or the counter resets can
        // change them.
        val frames = kept.toList()
        val chosenIdx = selectFrontalIndex(frames)
        val measureFrames = lookFrames
        val measureNs = lookMeasureNs
        // The hint is updated on every look, whatever the outcome.
        val sunHint = sunlightHint.onLook(medianClippedFraction(frames))
        if (chosenIdx == null) {
            noteLook(frames, measureFrames, measureNs, encodeMs = 0, moire = null, chosenIdx, "not_recognized", null, exposure)
            return warnAndContinue(ClockRefusal.NotRecognized, exposure, sunHint)
        }

        // The chosen frame comes first, then the frame each region selects, without duplicates in
        // insertion order. For example, chosen 2 with regions picking 2, 4 and 4 gives {2, 4}.
        val encodeIdx = LinkedHashSet<Int>().apply {
            add(chosenIdx)
            for (region in FaceRegion.entries) selectRegionIndex(frames, region)?.let { add(it) }
        }
        val moire: Float?
        var spoofReading: SpoofReading? = null
        // When spoof checks are on, the controller judges the lowest anti-spoof score together
        // with the strongest moire score.
        if (spoofChecksEnabled()) {
            moire = screenSpoofScore(frames)
            Timber.i("Face look moire score=%.3f", moire)
            val antiSpoofScores = antiSpoofFrameScores(models, frames)
            val lowestAntiSpoofReal = lowestScore(antiSpoofScores)
            if (lowestAntiSpoofReal == null) {
                Timber.e("Face anti-spoof gave no score. The look is treated as a spoof.")
            }
            val refused = controller.onSpoofScores(lowestAntiSpoofReal, moire)
            spoofReading = SpoofReading(lowestAntiSpoofReal, antiSpoofScores, controller.attemptMoireMax)
            if (refused) {
                Timber.w(
                    "Face spoof refused lowestAntiSpoofReal=%s frames=%s moire=%.3f locked=%s",
                    lowestAntiSpoofReal, antiSpoofScores, moire, controller.isSpoofLocked,
                )
                noteLook(frames, measureFrames, measureNs, 0, moire, chosenIdx, "deepfake", null, exposure, spoofReading)
                // A refused look clears the counters, so the next look is timed from scratch.
                lookFrames = 0
                lookMeasureNs = 0L
                return warnAndContinue(ClockRefusal.Deepfake, exposure)
            }
        } else {
            moire = null
        }

        // An encode failure ends the session as failed; the counters are cleared only after a
        // successful encode.
        val (encodings, encodeMs) = try {
            val encodeStarted = System.nanoTime()
            val encodings = encodeChosen(models, frames, encodeIdx)
            val encodeMs = (System.nanoTime() - encodeStarted) / 1_000_000
            Timber.i("Face look frames=%d measureMs=%d encodeMs=%d", lookFrames, lookMeasureNs / 1_000_000, encodeMs)
            lookFrames = 0
            lookMeasureNs = 0L
            encodings to encodeMs
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            noteLook(frames, measureFrames, measureNs, encodeMs = 0, moire, chosenIdx, "model_failed", null, exposure, spoofReading)
            Timber.e(e, "Face match failed")
            accepting.set(false)
            recycleKept()
            emitFailed()
            return true
        }
        // A missing whole-face vector is not fatal, and the look goes on without it.
        val wholeFaceVector = try {
            models.encodeWholeFace(frames[chosenIdx].measurement)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "Whole face was not embedded")
            null
        }
        // A null observation means the look could not be turned into one, so it is declined as
        // NotRecognized.
        val live = liveObservation(frames, encodings, chosenIdx, wholeFaceVector, AmbientLight.latest())
        if (live == null) {
            noteLook(frames, measureFrames, measureNs, encodeMs, moire, chosenIdx, "not_recognized", null, exposure, spoofReading)
            return warnAndContinue(ClockRefusal.NotRecognized, exposure, sunHint)
        }
        val decision: MatchDecision
        try {
            // A missing gallery is compared as an empty map.
            decision = decideObservedMatch(live, gallery ?: emptyMap(), strictness().toDouble())
            // Only for the log: the whole-face cosine against each employee, or "none" when there
            // is none.
            val wholeCosines = (gallery ?: emptyMap()).entries.joinToString(" ") { (employeeId, pack) ->
                val cosine = wholeFaceCosine(live.faceDescriptor, pack.faceDescriptor)
                "$employeeId=${cosine?.let { "%.4f".format(Locale.US, it) } ?: "none"}"
            }
            Timber.tag("FaceMatch").i("whole-face %s decision=%s", wholeCosines.ifEmpty { "none" }, decision)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            noteLook(frames, measureFrames, measureNs, encodeMs, moire, chosenIdx, "model_failed", live, exposure, spoofReading)
            Timber.e(e, "Face match failed")
            accepting.set(false)
            recycleKept()
            emitFailed()
            return true
        }
        return when (decision) {
            is MatchDecision.Accepted -> {
                // The snapshot reads the frames, so it is taken before recycleKept; identify then
                // publishes it with the final outcome.
                val pendingLook = snapshotLook(frames, measureFrames, measureNs, encodeMs, moire, chosenIdx, "identified", live, null, exposure, spoofReading)
                recycleKept()
                identify(decision.employeeId, exposure, pendingLook)
            }
            MatchDecision.FaceTooCovered -> {
                noteLook(frames, measureFrames, measureNs, encodeMs, moire, chosenIdx, "face_too_covered", live, exposure, spoofReading)
                warnAndContinue(ClockRefusal.FaceTooCovered, exposure, sunHint)
            }
            MatchDecision.NotRecognized -> {
                noteLook(frames, measureFrames, measureNs, encodeMs, moire, chosenIdx, "not_recognized", live, exposure, spoofReading)
                warnAndContinue(ClockRefusal.NotRecognized, exposure, sunHint)
            }
        }
    }

    /**
     * Resolves the employee once the clock controller has matched the face.
     * Returns true when the lookup failed and a failure was emitted.
     */
    private suspend fun identify(
        employeeId: String,
        exposure: FaceExposureTarget?,
        observedLook: FaceDebugLook?,
    ): Boolean {
        // Cancellation is rethrown; any other lookup error fails the session.
        val employee = try {
            employeeRepository.getById(employeeId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed lookup ends the clip as failed.
            if (observedLook != null) publishLook(observedLook.copy(outcome = "model_failed"))
            Timber.e(e, "Face match failed")
            accepting.set(false)
            emitFailed()
            return true
        }
        // An accepted match whose employee row is missing also fails the session.
        if (employee == null) {
            if (observedLook != null) publishLook(observedLook.copy(outcome = "no_employee_row"))
            accepting.set(false)
            emitFailed()
            return true
        }
        if (observedLook != null) {
            publishLook(observedLook.copy(outcome = "identified", employeeNumber = employee.employeeNumber))
        }
        // The controller chooses between holding for the same employee and collecting again.
        val signal = controller.onIdentified(employee.id)
        settled = true
        recycleKept()
        // Clear the pose the prompt measured against.
        promptPose = null
        // Identified is sent first, then the guidance that follows the controller's signal.
        onEvent(FaceClipEvent.Identified(employee, signal, ZonedDateTime.now()))
        val guidance = if (signal is ClockSignal.HoldSameEmployee) {
            FaceVerificationFrameAssessmentResult.HoldSameEmployee
        } else {
            FaceVerificationFrameAssessmentResult.Collecting
        }
        onEvent(FaceClipEvent.Guidance(guidance, exposure, false))
        return false
    }

    /**
     * Sends nothing after close() or once the coroutine is cancelled, but still clears accepting
     * on every path.
     */
    private suspend fun emitFailed() {
        if (!closed.get() && currentCoroutineContext().isActive) {
            accepting.set(false)
            onEvent(FaceClipEvent.Failed)
        }
    }

    /**
     * Expression motion of this scan: the larger of the scan's own estimate and the
     * motion measured against the recorded life origin, if there is one.
     */
    private fun liveExpression(measurement: FaceMeasurement, width: Int, height: Int): Float {
        // For example, an own estimate of 0.2 and 0.35 measured against the origin give 0.35.
        val origin = lifeOrigin ?: return measurement.expressionMotion
        val measured = expressionAgainst(origin, measurement, width, height)
        return max(measurement.expressionMotion, measured)
    }

    /**
     * Yaw swing and area growth since the frame the prompt appeared on.
     *
     * Without a prompt pose, the measurement's own yaw delta and area growth are used.
     */
    private fun yawAndGrowth(measurement: FaceMeasurement): Pair<Float, Float> {
        // With both boxes present, promptDeltas compares yaw and absolute box areas. Otherwise
        // only yaw is compared, a non-finite difference becomes 0, and the measurement's own
        // growth is kept.
        val reference = promptPose ?: return measurement.yawDeltaDegrees to measurement.areaGrowth
        val referenceBox = reference.faceBox
        val box = measurement.faceBox
        return if (referenceBox != null && box != null) {
            promptDeltas(
                reference.yawDegrees,
                abs(referenceBox.width() * referenceBox.height()),
                measurement.yawDegrees,
                abs(box.width() * box.height()),
            )
        } else {
            val yaw = measurement.yawDegrees - reference.yawDegrees
            (if (yaw.isFinite()) yaw else 0f) to measurement.areaGrowth
        }
    }

    /**
     * The match was declined for [reason]: warn and keep matching instead of ending the attempt.
     */
    private suspend fun warnAndContinue(
        reason: ClockRefusal,
        exposure: FaceExposureTarget?,
        sunHint: Boolean = false,
    ): Boolean {
        // latchedWarning is set directly, so holdClockWarning keeps this refusal on the following
        // frames.
        val signal = controller.onMatchDeclined(reason)
        latchedWarning = reason
        // A repeat Deepfake warning after an earlier one asks the subject to step out of frame.
        val forceStepAway = reason == ClockRefusal.Deepfake && spoofWarned
        val shown =
            if (signal is ClockSignal.Warn) {
                // The sunlight hint takes precedence over the step-away warning, and neither
                // applies unless the controller warns.
                when {
                    sunHint -> ShownFaceWarning.MoveOutOfSunlight
                    forceStepAway -> ShownFaceWarning.SpoofLockedStepAway
                    else -> null
                }
            } else {
                null
            }
        latchedShown = shown
        if (reason == ClockRefusal.Deepfake) {
            spoofWarned = true
        }
        recycleKept()
        onEvent(guidance(signal, exposure, false).withLatchedWarning())
        return false
    }

    /**
     * Only a Warning assessment is replaced, and only while a specific warning is latched.
     */
    private fun FaceClipEvent.Guidance.withLatchedWarning(): FaceClipEvent.Guidance {
        val shown = latchedShown ?: return this
        val assessment = assessment
        if (assessment !is FaceVerificationFrameAssessmentResult.Warning) return this
        return copy(assessment = FaceVerificationFrameAssessmentResult.Warning(shown))
    }

    /**
     * Reports session facts once per loop start; a blank camera setting is reported as "front",
     * and errors are only logged.
     */
    private suspend fun publishDebugFacts() {
        val sink = debug ?: return
        try {
            val rawCamera = settingRepository.getSetting(SettingId.LastUsedCameraDirection).value
            val flash = flashSessionState.enabled.value
            val label =
                rawCamera.ifBlank { "front" }
            sink.sessionFacts(
                cameraDirection = label,
                flashEnabled = flash,
                strictness = strictness(),
                spoofChecksActive = spoofChecksEnabled(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w("Face debug facts failed: %s", e.javaClass.simpleName)
        }
    }

    /**
     * Does nothing when there is no sink or the snapshot failed.
     */
    private suspend fun noteLook(
        frames: List<KeptFace>,
        frameCount: Int,
        measureNs: Long,
        encodeMs: Long,
        moire: Float?,
        shapeIndex: Int?,
        outcome: String,
        live: LiveObservation?,
        exposure: FaceExposureTarget?,
        spoof: SpoofReading? = null,
    ) {
        val look =
            snapshotLook(
                frames,
                frameCount,
                measureNs,
                encodeMs,
                moire,
                shapeIndex,
                outcome,
                live,
                null,
                exposure,
                spoof,
            )
                ?: return
        publishLook(look)
    }

    /**
     * Sink errors are logged and never interrupt the clock.
     */
    private fun publishLook(look: FaceDebugLook) {
        try {
            debug?.recordLook(look)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w("Face debug look failed: %s", e.javaClass.simpleName)
        }
    }

    /**
     * Unparsable values become 0.5 and others are clamped, so "1.7" becomes 1.0.
     */
    private suspend fun strictness(): Double {
        val value = settingRepository.getSetting(SettingId.FaceMatchStrictness).value
        return value.toDoubleOrNull()?.coerceIn(0.0, 1.0) ?: 0.5
    }

    private suspend fun snapshotLook(
        frames: List<KeptFace>,
        frameCount: Int,
        measureNs: Long,
        encodeMs: Long,
        moire: Float?,
        shapeIndex: Int?,
        outcome: String,
        live: LiveObservation?,
        employeeNumber: Int?,
        exposure: FaceExposureTarget?,
        spoof: SpoofReading? = null,
    ): FaceDebugLook? {
        // Without a sink, nothing is built and the strictness setting is not read.
        if (debug == null) return null
        return try {
            val strict = strictness()
            val gallery = this.gallery
            // Candidate ranking is only rebuilt when there is a live observation.
            val candidates =
                if (live == null) emptyList() else explainCandidates(live, this.gallery ?: emptyMap())
            captureFaceDebugLook(
                outcome,
                frames,
                frameCount,
                shapeIndex,
                measureNs / 1_000_000,
                encodeMs,
                moire,
                spoof?.antiSpoofReal,
                spoof?.antiSpoofFrames.orEmpty(),
                spoof?.moireMax,
                controller.isSpoofLocked,
                strict,
                gallery?.size ?: 0,
                outcome,
                candidates,
                employeeNumber,
                exposure,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Timber.w("Face debug look failed: %s", error.javaClass.simpleName)
            null
        }
    }

    /**
     * Loads all stored face templates, selects the active packs from them and
     * keeps the newest non-empty avatar image of each non-deleted template per
     * employee.
     */
    internal suspend fun loadStoredFaces(): StoredFaces {
        // For each employee the newest non-empty image wins. With stamps 100 and 200 the 200 image
        // is kept; with equal stamps the later template replaces the earlier one, since only
        // strictly older ones are skipped.
        val templates = employeeAuthRepository.listFaceTemplates()
        val rows =
            templates.map { template ->
                StoredFaceRow(
                    template.employeeId,
                    template.lastModified.toEpochMillisTimestamp(),
                    template.templateData,
                    template.isDeleted,
                )
            }
        val avatars = LinkedHashMap<String, Pair<Long, ByteArray>>()
        for (template in templates) {
            if (template.isDeleted || template.rawImageData.isEmpty()) continue
            val stamp = template.lastModified.toEpochMillisTimestamp()
            val current = avatars[template.employeeId]
            if (current != null && stamp < current.first) continue
            avatars[template.employeeId] = stamp to template.rawImageData
        }
        val packs = selectActivePacks(rows)
        return StoredFaces(packs, avatars.mapValues { it.value.second })
    }

    private fun spoofChecksEnabled(): Boolean = spoofChecksActive(deviceToggles.livenessEnabled)

    /**
     * Returns the highest moire score over frames that have a box. A frame whose check fails
     * counts as 0, and an empty list gives 0.
     */
    private fun screenSpoofScore(frames: List<KeptFace>): Float {
        var strongest = 0f
        for (frame in frames) {
            val box = frame.measurement.faceBox ?: continue
            val score =
                try {
                    bitmapScreenMoireScore(frame.bitmap, box)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Timber.w(error, "Face moire check failed")
                    0f
                }
            if (score > strongest) strongest = score
        }
        return strongest
    }

    /**
     * Scores up to five frames with boxes that evenlySpaced(5) picks; failed frames are left out,
     * so the list can be shorter or empty.
     */
    private fun antiSpoofFrameScores(models: FaceModels, frames: List<KeptFace>): List<Float> {
        val start = System.nanoTime()
        val scores = ArrayList<Float>(5)
        val spread =
            frames
                .filter { it.measurement.faceBox != null }
                .evenlySpaced(5)
        for (frame in spread) {
            val box = frame.measurement.faceBox ?: continue
            val score =
                try {
                    models.antiSpoofRealScore(frame.bitmap, box)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Timber.w(error, "Face anti-spoof check failed")
                    null
                }
            if (score != null) scores.add(score)
        }
        Timber.d("Face antiSpoof frames=%d ms=%d", scores.size, (System.nanoTime() - start) / 1_000_000)
        return scores
    }

    /**
     * Part encodes are discarded along with the frames; a repeat call finds an empty list.
     */
    private fun recycleKept() {
        models?.discardPartEncodes()
        kept.forEach { frame ->
            if (!frame.bitmap.isRecycled) frame.bitmap.recycle()
        }
        kept.clear()
    }
}
