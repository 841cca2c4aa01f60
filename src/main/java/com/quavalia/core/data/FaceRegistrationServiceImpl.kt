/*
 * Drives face enrolment for one employee at a time. begin starts a coroutine run that takes camera
 * frames from that run's mailbox, measures them against a scripted sequence of poses and keeps
 * qualifying captures. When the script ends, the kept captures pass quality, spoof and
 * duplicate-face checks before a template pack and avatar are stored through the auth repository.
 * Runs carry a token, and the sessionGate lock together with the active reference decide which run
 * may receive frames and publish, so a displaced or cancelled run stops quietly. Progress,
 * failures and success all go out on one buffered state channel.
 */
package com.quavalia.core.data

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.quavalia.core.data.face.FaceMeasurement
import com.quavalia.core.data.face.FaceModelPool
import com.quavalia.core.data.face.FaceModels
import com.quavalia.core.data.face.KeptFace
import com.quavalia.core.data.face.LiveObservation
import com.quavalia.core.data.face.bitmapScreenMoireScore
import com.quavalia.core.data.face.buildEnrolledPack
import com.quavalia.core.data.face.encodeChosen
import com.quavalia.core.data.face.enrolmentStepCompleted
import com.quavalia.core.data.face.evenlySpaced
import com.quavalia.core.data.face.explainCandidates
import com.quavalia.core.data.face.exposureOf
import com.quavalia.core.data.face.findDuplicateEmployee
import com.quavalia.core.data.face.liveObservation
import com.quavalia.core.data.face.medianScore
import com.quavalia.core.data.face.millisUntilNextMeasure
import com.quavalia.core.data.face.nextMeasureAtMs
import com.quavalia.core.data.face.otherEmployeePacks
import com.quavalia.core.data.face.packsWithReferenceFaces
import com.quavalia.core.data.face.selectFrontalIndex
import com.quavalia.core.data.face.selectRegionIndex
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.BoxPresence
import com.quavalia.core.domain.face.EnrolmentFailure
import com.quavalia.core.domain.face.EnrolmentFinish
import com.quavalia.core.domain.face.EnrolmentQualityIssue
import com.quavalia.core.domain.face.EnrolmentSample
import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.REQUIRED_REGIONS
import com.quavalia.core.domain.face.StoredFaceRow
import com.quavalia.core.domain.face.encodePack
import com.quavalia.core.domain.face.enrolmentQualityIssue
import com.quavalia.core.domain.face.finishEnrolment
import com.quavalia.core.domain.face.isDeep
import com.quavalia.core.domain.face.isEnrolmentSpoof
import com.quavalia.core.domain.face.medianOf
import com.quavalia.core.domain.face.requiredPartHarmonic
import com.quavalia.core.domain.face.selectActivePacks
import com.quavalia.core.domain.face.spoofChecksActive
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.utcZonedDateTimeFromLocal
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

private const val EMPTY_POLL_MS = 20L

/** Yaw/pitch in degrees that a pose step has to reach, or stay within for centred steps. */
private const val SCRIPT_POSE_DEGREES = 15f

/**
 * Centred steps need both yaw and pitch within ±15 degrees, inclusive. Turn and look steps need
 * one angle at least 15 degrees in the signed direction, and the other angle is not checked.
 * Example: yaw -20 with pitch 30 meets TurnLeft, while yaw -10 fails it but still counts as
 * centred if pitch is within 15.
 */
private fun poseMet(step: ScriptStep, measurement: FaceMeasurement): Boolean = when (step) {
    ScriptStep.FaceDevice,
    ScriptStep.CenterAfterLeft,
    ScriptStep.CenterAfterRight -> {
        abs(measurement.yawDegrees) <= SCRIPT_POSE_DEGREES &&
            abs(measurement.pitchDegrees) <= SCRIPT_POSE_DEGREES
    }
    ScriptStep.TurnLeft ->
        measurement.yawDegrees <= -SCRIPT_POSE_DEGREES
    ScriptStep.TurnRight ->
        measurement.yawDegrees >= SCRIPT_POSE_DEGREES
    ScriptStep.LookUp ->
        measurement.pitchDegrees >= SCRIPT_POSE_DEGREES
    ScriptStep.LookDown ->
        measurement.pitchDegrees <= -SCRIPT_POSE_DEGREES
}

private const val FACE_ENROL = "FaceEnrol"

/** Formats a [Double] with four decimals for logging. */
private fun num(value: Double): String = String.format(Locale.US, "%.4f", value)

/** Whether the enrolment capture is a spoof; only checked when liveness is enabled. */
fun enrolmentSpoofDetected(livenessEnabled: Boolean, medianReal: Float?, maxMoire: Float): Boolean =
    livenessEnabled && isEnrolmentSpoof(medianReal, maxMoire)

/**
 * Maps the median capture quality to a capture failure reason, or null when the quality is
 * acceptable.
 */
fun enrolmentQualityFailure(
    faceLuma: List<Float>,
    interEyePx: List<Float>,
    laplacian: List<Float>,
    clippedFraction: List<Float>
): FaceRegistrationCaptureFailureReason? = when (enrolmentQualityIssue(
    faceLuma.medianOf(),
    interEyePx.medianOf(),
    laplacian.medianOf(),
    clippedFraction.medianOf()
)) {
    // Each metric list is first reduced with medianOf, so the check judges the whole capture
    // rather than any single frame. A null issue means no failure reason.
    null -> null
    EnrolmentQualityIssue.TooDark -> FaceRegistrationCaptureFailureReason.TooDark
    EnrolmentQualityIssue.TooBright -> FaceRegistrationCaptureFailureReason.TooBright
    EnrolmentQualityIssue.FaceTooSmall -> FaceRegistrationCaptureFailureReason.FaceTooSmall
    EnrolmentQualityIssue.Blurred -> FaceRegistrationCaptureFailureReason.Blurred
}

/**
 * Maps each domain enrolment failure to one capture failure reason. The exhaustive when expression
 * stops a new EnrolmentFailure value from compiling until it is mapped.
 */
private fun EnrolmentFailure.toCaptureFailure(): FaceRegistrationCaptureFailureReason = when (this) {
    EnrolmentFailure.NotEnoughFrames -> FaceRegistrationCaptureFailureReason.NotEnoughFrames
    EnrolmentFailure.ScreenDetected -> FaceRegistrationCaptureFailureReason.ScreenDetected
    EnrolmentFailure.FlatImage -> FaceRegistrationCaptureFailureReason.FlatImage
    EnrolmentFailure.EyesOrMouthMissing -> FaceRegistrationCaptureFailureReason.EyesOrMouthMissing
    EnrolmentFailure.NoForwardPortrait -> FaceRegistrationCaptureFailureReason.NoForwardPortrait
}

class FaceRegistrationServiceImpl(
    context: Context,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val deviceToggles: DeviceToggleStore
) : FaceRegistrationService {

    /**
     * Set by begin and cleared by cancelRegistration, both under sessionGate. Each run gets its
     * employee as a parameter instead of reading this field.
     */
    private var employee: Employee? = null
    /**
     * Uses the application context, so the long-lived service does not hold the caller's context.
     * The models are acquired with it.
     */
    private val appContext = context.applicationContext
    /**
     * Measurement runs on the Default dispatcher. The SupervisorJob means a failing run does not
     * cancel the scope or sibling runs.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Each state reaches exactly one receiver. send suspends only once the buffer is full.
     */
    private val states = Channel<FaceRegistrationServiceState>(Channel.BUFFERED)
    /**
     * Cleared on failure, success and cancel. While false, offerFrame recycles frames and the
     * capture and save loops stop.
     */
    private val accepting = AtomicBoolean(false)
    /**
     * Lock that makes swapping the active run, setting accepting and delivering a frame into one
     * step.
     */
    private val sessionGate = Any()
    /**
     * Incremented before use, so the first run gets token 1 and concurrent begins still get
     * distinct tokens.
     */
    private val nextToken = AtomicLong(0L)
    /**
     * The only run allowed to receive frames and publish states. Most checks compare it by
     * identity.
     */
    private val active = AtomicReference<RegistrationRun?>(null)
    /**
     * Holds every run that has started but not finished cleanup, including displaced ones still
     * winding down. Removal uses remove(key, value), so only that exact run is dropped.
     */
    private val runs = ConcurrentHashMap<Long, RegistrationRun>()

    init {
        // Sent from a coroutine because send can suspend. The value waits in the buffer until the
        // first receive.
        scope.launch { states.send(FaceRegistrationServiceState.NotRegistering) }
    }

    /**
     * The same channel is exposed for receiving, so reading a state consumes it.
     */
    override val state: ReceiveChannel<FaceRegistrationServiceState> = states

    /**
     * Starts a new registration run; any previous run is retired outside the gate.
     */
    override fun begin(employee: Employee) {
        // The token is taken before the lock; only registration and the swap need the gate.
        val run = RegistrationRun(nextToken.incrementAndGet())
        // The job is launched inside the gate, so run.job is set before cancelRegistration can
        // snapshot this run and try to cancel it.
        val previous = synchronized(sessionGate) {
            val displaced = active.getAndSet(run)
            runs[run.token] = run
            this.employee = employee
            accepting.set(true)
            run.job = scope.launch { runRegistration(run, employee) }
            displaced
        }
        // The displaced run is retired after the lock is released. Its coroutine keeps going until
        // it notices cancellation, and the active checks stop it from publishing.
        previous?.let(::retire)
    }

    /**
     * Hands the frame to the active run's mailbox under the gate so cancellation
     * cannot race in between; frames that are not delivered are recycled.
     */
    override fun offerFrame(bitmap: Any) {
        // Inputs that are not Bitmaps are dropped without recycling. Recycled bitmaps are ignored.
        val frame = bitmap as? Bitmap ?: return
        if (frame.isRecycled) return
        // Doing the check and the offer under the gate means cancelRegistration cannot clear
        // active between them.
        val delivered = synchronized(sessionGate) {
            val run = active.get()
            if (accepting.get() && run != null) {
                run.mailbox.offer(frame)
                true
            } else {
                false
            }
        }
        // Ownership always moves away from the caller: the frame is either handed to the run or
        // recycled here. The caller must not touch the bitmap after offering it.
        if (!delivered) frame.recycle()
    }

    override suspend fun cancelRegistration() {
        // Under the gate this stops frame delivery, clears the active run and the employee, and
        // snapshots every run still open.
        val (current, open) = synchronized(sessionGate) {
            accepting.set(false)
            val displaced = active.getAndSet(null)
            employee = null
            displaced to runs.values.toList()
        }
        current?.let(::retire)
        // The identity check avoids retiring the active run twice.
        open.forEach { run -> if (run !== current) retire(run) }
        // Sent even when no run was active.
        states.send(FaceRegistrationServiceState.NotRegistering)
    }

    /**
     * Acquires the models, runs the capture script, saves if the run is still active, and always
     * frees the kept bitmaps and deregisters the run.
     */
    private suspend fun runRegistration(run: RegistrationRun, employee: Employee) {
        val models = try {
            FaceModelPool.acquire(appContext)
        } catch (cancellation: CancellationException) {
            runs.remove(run.token, run)
            throw cancellation
        } catch (thrown: Exception) {
            Timber.e(thrown, "Face models unavailable")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            runs.remove(run.token, run)
            return
        }
        // The models are stored on the run so that retire can clear the reference.
        run.models.set(models)
        // Acquiring may take time, so this checks again. If the run was cancelled or displaced
        // meanwhile, it exits without publishing, and compareAndSet leaves any value retire has
        // set.
        if (!coroutineContext.isActive || active.get() !== run) {
            run.models.compareAndSet(models, null)
            runs.remove(run.token, run)
            return
        }

        // Owns the bitmaps of captured faces. They are freed in the finally block below whatever
        // the outcome.
        val kept = mutableListOf<KeptFace>()
        try {
            val collected = collectScript(models, employee, kept, run)
            // A null result means the script stopped or failed and has already published anything
            // needed.
            if (collected != null && active.get() === run) {
                publishIfCurrent(run, FaceRegistrationServiceState.ProcessingRegistration)
                // The check is repeated because publishIfCurrent can suspend on send, during which
                // another begin may displace this run.
                if (active.get() === run) save(models, employee, kept, run)
            }
        } finally {
            // Recycles each kept bitmap on success, failure or cancellation. The mailbox is
            // drained only while still active, since retire already drains it for displaced runs.
            try {
                kept.forEach { captured ->
                    if (!captured.bitmap.isRecycled) captured.bitmap.recycle()
                }
                kept.clear()
                if (active.get() === run) run.mailbox.drain()
            } finally {
                run.models.compareAndSet(models, null)
                runs.remove(run.token, run)
            }
        }
    }

    /**
     * Runs the enrolment script: takes frames from the run's mailbox, measures them, keeps good
     * captures and reports progress to the state channel. Returns the kept faces once every step
     * is done, or null when the run stops or the measurement fails.
     */
    private suspend fun collectScript(
        models: FaceModels,
        employee: Employee,
        kept: MutableList<KeptFace>,
        run: RegistrationRun,
    ): List<KeptFace>? {
        // The script begins centred and advances through step.next() until it returns null.
        var step = ScriptStep.FaceDevice
        // The last single-face measurement, passed to measure as a hint. It resets to null when no
        // face or several faces are seen.
        var previousBox: FaceMeasurement? = null
        // The newest frame not yet measured. A newer polled frame recycles and replaces it, so
        // only the latest frame is measured.
        var held: Bitmap? = null
        // Elapsed-realtime time before which no new measurement starts, set from nextMeasureAtMs
        // after each measurement.
        var nextMeasureAt = 0L
        try {
            while (true) {
                // Stops with null on coroutine cancellation, when another run becomes active, or
                // after accepting is cleared by a failure or cancel.
                if (!currentCoroutineContext().isActive || active.get() != run || !accepting.get()) return null
                run.mailbox.poll()?.let { latest ->
                    held?.let { if (!it.isRecycled) it.recycle() }
                    held = latest
                }
                // With no frame held, it waits 20 ms and polls again.
                val frame = held ?: run { delay(20L); continue }
                val now = SystemClock.elapsedRealtime()
                // While throttled, it sleeps the remaining time and loops, so a frame that arrives
                // meanwhile replaces the held one before measuring.
                millisUntilNextMeasure(nextMeasureAt, now).takeIf { it > 0L }?.let {
                    delay(it)
                    continue
                }
                // held is cleared first so the finally block does not recycle a frame this pass
                // now owns. From here the frame is either kept or recycled.
                held = null
                // The size is read now because the frame may be recycled before exposureOf uses
                // it.
                val frameWidth = frame.width
                val frameHeight = frame.height
                val (measurement, started) = try {
                    // The start time is taken before measuring, so the next slot is paced from
                    // when this measurement began.
                    val measureStartedAt = SystemClock.elapsedRealtime()
                    models.measure(frame, previousBox, false) to measureStartedAt
                } catch (cancelled: kotlinx.coroutines.CancellationException) {
                    if (!frame.isRecycled) frame.recycle()
                    throw cancelled
                } catch (e: Exception) {
                    if (!frame.isRecycled) frame.recycle()
                    if (active.get() != run) return null
                    Timber.e(e, "Enrolment measure failed")
                    publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
                    return null
                }
                nextMeasureAt = nextMeasureAtMs(started, measurement.presence)
                // Only a single-face result is kept as the next hint.
                previousBox = measurement.takeIf { it.presence == BoxPresence.One }
                val assessment = when (measurement.presence) {
                    BoxPresence.None -> FaceRegistrationFrameAssessmentResult.Waiting
                    BoxPresence.Many -> FaceRegistrationFrameAssessmentResult.OnePerson
                    BoxPresence.One -> FaceRegistrationFrameAssessmentResult.Tracking
                }
                // A kept frame's bitmap now belongs to kept. A rejected frame is recycled at once.
                if (measurement.kept) {
                    kept.add(KeptFace(frame, measurement))
                    if (enrolmentStepCompleted(
                            lookDownDone = step == ScriptStep.LookDown,
                            keptSize = kept.size,
                            poseMet = poseMet(step, measurement),
                        )
                    ) {
                        // Finishing the last step returns a copy of kept. The original list stays
                        // with runRegistration for cleanup.
                        val nextStep = step.next() ?: return kept.toList()
                        step = nextStep
                    }
                } else if (!frame.isRecycled) {
                    frame.recycle()
                }
                // Checked again before publishing, because measuring takes time.
                if (active.get() != run) return null
                // The profile is for the step now due, which may already be the next one, and the
                // exposure target comes from this measurement.
                val profile = step.profile()
                val target = exposureOf(measurement, frameWidth, frameHeight)
                states.send(FaceRegistrationServiceState.Registering(employee, profile, assessment, target))
            }
        } finally {
            // Recycles a frame that was polled but never measured.
            held?.let { if (!it.isRecycled) it.recycle() }
        }
    }

    /** Checks the kept frames for quality and spoofing, then stores the enrolment or publishes why it failed. */
    private suspend fun save(
        models: FaceModels,
        employee: Employee,
        kept: List<KeptFace>,
        run: RegistrationRun,
    ) {
        // Skips all checks once the run is cancelled, displaced or no longer accepting.
        if (!coroutineContext.isActive || active.get() !== run || !accepting.get()) return
        // Copies the pose, sharpness, depth and region metrics of each kept frame into the samples
        // finishEnrolment judges.
        val measurements = kept.map {
            val metrics = it.measurement
            EnrolmentSample(
                metrics.yawDegrees,
                metrics.pitchDegrees,
                metrics.laplacian,
                metrics.motion,
                metrics.planarResidual,
                metrics.rigidResidual,
                metrics.regionsPresent,
            )
        }
        // Imaging-quality gate over lighting, eye distance, sharpness and clipping.
        enrolmentQualityFailure(
            kept.map { it.measurement.faceLuma },
            kept.map { it.measurement.interEyePx },
            kept.map { it.measurement.laplacian },
            kept.map { it.measurement.clippedFraction },
        )?.let {
            // A quality failure ends the save before any spoof scoring.
            publishFailure(run, it)
            return
        }
        val medianAntiSpoofReal = medianAntiSpoofScore(models, kept)
        val maxScreenMoire = maxScreenMoire(kept)
        // The device toggle passes through spoofChecksActive before it is used.
        val livenessEnabled = spoofChecksActive(deviceToggles.livenessEnabled)
        if (livenessEnabled && medianAntiSpoofReal == null) {
            Timber.e("Enrolment anti-spoof gave no score. The enrolment is treated as a spoof.")
        }
        // With liveness off this is always false, because of the && short-circuit in
        // enrolmentSpoofDetected.
        val spoofDetected = enrolmentSpoofDetected(
            livenessEnabled,
            medianAntiSpoofReal,
            maxScreenMoire,
        )
        // The scores are logged even when liveness is off.
        Timber.i(
            "Enrolment spoof check medianAntiSpoofReal=%s moire=%.3f spoof=%s",
            medianAntiSpoofReal,
            maxScreenMoire,
            spoofDetected,
        )
        // Ready carries the avatar frame index, which storeReady uses as faceTemplateIndex.
        when (val decision = finishEnrolment(measurements, spoofDetected)) {
            is EnrolmentFinish.Failed -> publishFailure(run, decision.reason.toCaptureFailure())
            is EnrolmentFinish.Ready -> storeReady(models, employee, kept, decision.avatarIndex, run)
        }
    }

    /**
     * Median raw anti-spoof real-score across five evenly-spaced
     * captures. Null means the estimator produced no score for any
     * sampled frame.
     */
    private fun medianAntiSpoofScore(models: FaceModels, kept: List<KeptFace>): Float? {
        // Only frames with a face box are sampled, and evenlySpaced picks five across the capture.
        val samples = (kept.filter { it.measurement.faceBox != null }).evenlySpaced(5)
        // A failing frame yields null and is dropped, so one error shrinks the sample instead of
        // failing the save. Cancellation is rethrown.
        val scores = samples.mapNotNull { frame ->
            val box = frame.measurement.faceBox ?: return@mapNotNull null
            try {
                models.antiSpoofRealScore(frame.bitmap, box)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "Enrolment anti-spoof check failed")
                null
            }
        }
        // If no sampled frame produced a score, the result is null.
        return if (scores.isNotEmpty()) scores.medianScore() else null
    }

    /** Strongest screen-replay moire score across kept frames, never below zero. */
    private fun maxScreenMoire(kept: List<KeptFace>): Float =
        kept.mapNotNull { frame ->
            val box = frame.measurement.faceBox ?: return@mapNotNull null
            // Frames without a face box are skipped, and a failing frame counts as 0. The fold
            // starts at 0, so scores 0.2, 0.6 and 0.4 give 0.6, and no usable frames give 0.
            try {
                bitmapScreenMoireScore(frame.bitmap, box)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "Enrolment moire check failed")
                0f
            }
        }.fold(0f) { strongest, score -> if (score > strongest) score else strongest }

    /**
     * Checks a completed capture, builds its template pack and stores it for the employee,
     * publishing either a failure reason or success.
     */
    private suspend fun storeReady(
        models: FaceModels,
        employee: Employee,
        kept: List<KeptFace>,
        faceTemplateIndex: Int,
        run: RegistrationRun,
    ) {
        // getOrNull guards an index outside the kept list.
        val faceTemplateKick = kept.getOrNull(faceTemplateIndex)
        val boundingBox = faceTemplateKick?.measurement?.faceBox
        if (faceTemplateKick == null || boundingBox == null) {
            // No portrait with a face box in the kept set: nothing to store.
            publishFailure(run, FaceRegistrationCaptureFailureReason.NoForwardPortrait)
            return
        }

        // Encode the portrait, the most frontal face and one face per region where present.
        val chosenIndexes = linkedSetOf(faceTemplateIndex)
        // If selectFrontalIndex finds nothing, it falls back to the avatar frame.
        val portraitIndex = selectFrontalIndex(kept) ?: faceTemplateIndex
        // The LinkedHashSet drops repeats and keeps insertion order. Example: avatar 3, frontal 3
        // and region picks 7 and 3 give {3, 7}.
        chosenIndexes += portraitIndex
        for (region in FaceRegion.entries) {
            selectRegionIndex(kept, region)?.let { chosenIndexes += it }
        }
        // An encoding error publishes GeneralFailure, while cancellation propagates.
        val encodedTemplates = try {
            encodeChosen(models, kept, chosenIndexes)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment encode failed")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        // Depth is judged on the frame with the most motion. maxBy cannot fail here because kept
        // held the avatar frame.
        val depthVerified = kept.maxBy { it.measurement.motion }.measurement.let {
            isDeep(it.motion, it.planarResidual, it.rigidResidual)
        }
        val portraitWholeFace = models.encodeWholeFace(kept[faceTemplateIndex].measurement)
        // Reuses the avatar encoding when the frontal frame is the same frame, to avoid encoding
        // twice.
        val portraitOrFrontalWholeFace = if (portraitIndex == faceTemplateIndex) {
            portraitWholeFace
        } else {
            models.encodeWholeFace(kept[portraitIndex].measurement)
        }

        val pack = buildEnrolledPack(
            kept, encodedTemplates, faceTemplateIndex, depthVerified, portraitWholeFace,
        )
        // The pack must exist and cover every required region. Otherwise the failure is reported
        // as eyes or mouth missing.
        if (pack == null || !pack.regions.keys.containsAll(REQUIRED_REGIONS)) {
            publishFailure(run, FaceRegistrationCaptureFailureReason.EyesOrMouthMissing)
            return
        }

        // The observation compared against other employees is built from the frontal frame.
        val live = liveObservation(
            kept, encodedTemplates, portraitIndex, portraitOrFrontalWholeFace,
        )
        if (live == null) {
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        // A face already enrolled under another employee is reported before anything is stored.
        findOtherEmployee(models, employee.id, employee.employeeNumber, live)?.let { reason ->
            publishFailure(run, reason)
            // Nothing has been written yet at this point.
            return
        }

        // The pack and avatar are encoded before the database is touched, so an encoding error
        // stores nothing.
        val templateBlob = try {
            encodePack(pack)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment pack was not encoded")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }
        val avatarJpeg = try {
            models.encodeAvatar(faceTemplateKick.bitmap, boundingBox)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment avatar was not encoded")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        // Insert the new row first, then delete the employee's older face rows; a failed
        // delete leaves them in place and the enrolment still succeeds.
        var storedId: Long
        // The ids are read before the insert, so the new row is not among them. The id != storedId
        // check also covers an upsert that reuses an existing id.
        val existingIds: List<Long>
        try {
            existingIds = employeeAuthRepository.listFaceTemplates()
                .filter { it.employeeId == employee.id && !it.isDeleted }
                .map { it.id }
            val now = utcZonedDateTimeFromLocal(LocalDate.now(), LocalTime.now())
            // upsertTemplate returns the id of the stored row, which is later published in
            // Success.
            storedId = employeeAuthRepository.upsertTemplate(
                AuthenticationTemplate(
                    0L,
                    employee.id,
                    AuthenticationTemplateType.Face,
                    templateBlob,
                    avatarJpeg,
                    null,
                    true,
                    now,
                    false,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Enrolment was not stored")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            return
        }

        // If one delete throws, that row and the rows after it stay, while earlier rows are
        // already gone.
        try {
            for (id in existingIds) {
                if (id != storedId) employeeAuthRepository.deleteTemplateById(id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Older face rows were left in place")
        }

        publishSuccess(run, storedId)
    }

    /**
     * Has another employee's face already been registered?
     *
     * Reads the whole gallery once and checks the live observation against every other
     * employee's active packs and newest reference face. Gallery-load / match exceptions are
     * logged and reported as [FaceRegistrationCaptureFailureReason.GeneralFailure].
     *
     * Returns null when the face is unknown, or
     * `AlreadyRegisteredToAnotherEmployee` when another employee's enrolled reference matches.
     */
    private suspend fun findOtherEmployee(
        models: FaceModels,
        employeeId: String,
        employeeNumber: Int,
        live: LiveObservation,
    ): FaceRegistrationCaptureFailureReason? {
        // A gallery load error is reported as GeneralFailure. Cancellation is rethrown.
        val gallery = try {
            employeeAuthRepository.listFaceTemplates()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Timber.e(e, "Enrolment gallery was not loaded")
            return FaceRegistrationCaptureFailureReason.GeneralFailure
        }
        // Rows keep their deleted flag so that selectActivePacks can filter them.
        val rows = gallery.map {
            StoredFaceRow(
                employeeId = it.employeeId,
                lastModifiedEpochMs = it.lastModified.toEpochMillisTimestamp(),
                templateData = it.templateData,
                isDeleted = it.isDeleted,
            )
        }
        // Newest avatar per employee by modification time; on equal timestamps the later entry wins.
        val avatars = LinkedHashMap<String, Pair<Long, ByteArray>>()
        // Only rows that are not deleted and have image bytes count. Example: stamps 100 then 100
        // keep the second; stamp 90 after 100 is skipped.
        gallery.forEach {
            if (!it.isDeleted && it.rawImageData.isNotEmpty()) {
                val stamp = it.lastModified.toEpochMillisTimestamp()
                val current = avatars[it.employeeId]
                if (current != null && stamp < current.first) return@forEach
                avatars[it.employeeId] = stamp to it.rawImageData
            }
        }
        // Keeps the active packs of employees other than the one enrolling, paired with each one's
        // newest avatar bytes.
        val others = packsWithReferenceFaces(
            otherEmployeePacks(
                packs = selectActivePacks(rows),
                employeeId = employeeId,
            ),
            avatars.mapValues { it.value.second },
            models,
        )

        val duplicate = try {
            // Returns the matched employee id, or null for an unknown face.
            findDuplicateEmployee(live = live, packs = others)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Timber.e(e, "Enrolment duplicate check failed")
            return FaceRegistrationCaptureFailureReason.GeneralFailure
        }
        // Logging runs before the decision and handles its own errors, so it cannot change the
        // result.
        logEnrolDuplicate(employeeId, employeeNumber, live, others, duplicate)
        if (duplicate == null) return null

        // The match is resolved to an employee so the failure can name their id and number.
        val other = try {
            employeeRepository.getById(duplicate)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Timber.e(e, "Matched employee was not loaded")
            return FaceRegistrationCaptureFailureReason.GeneralFailure
        }
        return if (other != null) {
            FaceRegistrationCaptureFailureReason.AlreadyRegisteredToAnotherEmployee(
                employeeId = other.id,
                employeeNumber = other.employeeNumber,
            )
        } else {
            // The matched employee could not be found.
            FaceRegistrationCaptureFailureReason.GeneralFailure
        }
    }

    // Logs, per stored candidate, the scores and regions behind the duplicate check,
    // followed by the final same-person / different-person decision.
    private suspend fun logEnrolDuplicate(
        employeeId: String,
        employeeNumber: Int,
        live: LiveObservation,
        others: Map<String, FaceTemplatePack>,
        duplicateId: String?,
    ) {
        try {
            // Counts candidate packs whose shape vector length differs from the live
            // observation's.
            val shapeSkipped = others.values.count { it.shape.size != live.shape.size }
            // The faceMin, partMin and shapeMin values printed here are literal constants in this
            // call.
            Timber.tag("FaceEnrol").i(
                "duplicate check enrolling id=%s number=%d others=%d shapeSkipped=%d faceMin=%s partMin=%s shapeMin=%s liveRegions=%s",
                employeeId,
                employeeNumber,
                others.size,
                shapeSkipped,
                num(0.85),
                num(0.75),
                num(0.9),
                live.regions.joinToString(",") { it.name }.ifEmpty { "-" },
            )
            val explained = explainCandidates(live, others)
            explained.forEach { row ->
                val missingRequired = REQUIRED_REGIONS.filter { region ->
                    row.parts.none { it.region == region }
                }
                // Each candidate costs one repository lookup to print its employee number.
                Timber.tag("FaceEnrol").i(
                    "candidate id=%s number=%s shape=%s score=%s harmonic=%s face=%s painted=%s missingRequired=%s parts=%s",
                    row.employeeId,
                    employeeNumberOrUnknown(row.employeeId),
                    num(row.shapeCosine),
                    row.score?.let { num(it) } ?: "none",
                    requiredPartHarmonic(row.parts)?.let { num(it) } ?: "none",
                    row.faceCosine?.let { num(it) } ?: "none",
                    row.paintedRegions.joinToString(",") { it.name }.ifEmpty { "-" },
                    missingRequired.joinToString(",") { it.name }.ifEmpty { "-" },
                    row.parts.joinToString(",") { "${it.region.name}=${num(it.cosine)}" }.ifEmpty { "-" },
                )
            }
            // Prefer the matched duplicate; otherwise report the highest-scoring candidate.
            val best = explained.firstOrNull { it.employeeId == duplicateId }
                ?: explained.maxByOrNull { it.score ?: Double.NEGATIVE_INFINITY }
            val bestFace = best?.faceCosine?.let { num(it) } ?: "none"
            val bestScore = best?.score?.let { num(it) } ?: "none"
            if (duplicateId != null) {
                Timber.tag("FaceEnrol").i("decision=same-person matchedId=%s bestFace=%s bestScore=%s", duplicateId, bestFace, bestScore)
            } else {
                Timber.tag("FaceEnrol").i("decision=different-person bestFace=%s bestScore=%s", bestFace, bestScore)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            Timber.tag("FaceEnrol").e(failure, "duplicate check log failed")
        }
    }

    // Resolves an employee id to its number for the log: "missing" when no employee is
    // found, "unknown" when the lookup fails.
    private suspend fun employeeNumberOrUnknown(employeeId: String): String = try {
        // Example: an id with no employee row gives "missing", and a throwing lookup gives
        // "unknown".
        employeeRepository.getById(employeeId)?.employeeNumber?.toString() ?: "missing"
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        "unknown"
    }

    /** Only the run that is still active may publish a state. */
    private suspend fun publishIfCurrent(run: RegistrationRun, state: FaceRegistrationServiceState) {
        // Checked before send. The run could still be displaced while send is suspended.
        if (active.get() !== run) return
        states.send(state)
    }

    private suspend fun publishFailure(run: RegistrationRun, reason: FaceRegistrationCaptureFailureReason) {
        // Stop accepting frames under the session gate, then report the failure only if
        // this run is still the active one.
        val shouldPublish = synchronized(sessionGate) {
            if (active.get() !== run) return@synchronized false
            accepting.set(false)
            true
        }
        // Checked again after the lock is released, because active can change in between.
        if (shouldPublish && active.get() === run) states.send(
            FaceRegistrationServiceState.Failure(reason),
        )
    }

    private suspend fun publishSuccess(run: RegistrationRun, templateId: Long) {
        // Same pattern as publishFailure: accepting is cleared under the gate only for the active
        // run.
        val publish = synchronized(sessionGate) {
            if (active.get() !== run) {
                false
            } else {
                accepting.set(false)
                true
            }
        }
        if (publish && active.get() === run) {
            states.send(FaceRegistrationServiceState.Success(templateId))
        }
    }

    /**
     * Cleans up a run: cancels its job, clears its models and drains its mailbox.
     */
    private fun retire(run: RegistrationRun) {
        // Does not take the gate. Cancelling the job is cooperative, so runRegistration still runs
        // its finally cleanup, and compareAndSet there leaves this null in place.
        run.job?.cancel()
        run.models.set(null)
        run.mailbox.drain()
    }
}
