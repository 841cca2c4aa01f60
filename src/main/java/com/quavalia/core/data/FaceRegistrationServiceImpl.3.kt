package com.quavalia.core.data

import android.graphics.Bitmap
import android.os.SystemClock
import com.quavalia.core.data.face.enrolmentStepCompleted
import com.quavalia.core.data.face.exposureOf
import com.quavalia.core.data.face.FaceMeasurement
import com.quavalia.core.data.face.FaceModels
import com.quavalia.core.data.face.KeptFace
import com.quavalia.core.data.face.millisUntilNextMeasure
import com.quavalia.core.data.face.nextMeasureAtMs
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.face.BoxPresence
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

class FaceRegistrationServiceImpl : FaceRegistrationService {

    private val states = Channel<FaceRegistrationServiceState>(Channel.CONFLATED)
    private val active = AtomicReference<RegistrationRun?>(null)
    private val accepting = AtomicBoolean(true)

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
        var step = ScriptStep.FaceDevice
        var previousBox: FaceMeasurement? = null
        var held: Bitmap? = null
        var nextMeasureAt = 0L
        try {
            while (true) {
                // Stops when the coroutine is cancelled, another run has replaced this one in
                // `active`, or `accepting` is cleared.
                if (!currentCoroutineContext().isActive || active.get() != run || !accepting.get()) return null
                // Only the newest frame is measured; an older frame still waiting is recycled.
                run.mailbox.poll()?.let { latest ->
                    held?.let { if (!it.isRecycled) it.recycle() }
                    held = latest
                }
                val frame = held ?: run { delay(20L); continue }
                val now = SystemClock.elapsedRealtime()
                // While waiting for the next measure time the held frame stays, and a newer one
                // from the mailbox may replace it.
                millisUntilNextMeasure(nextMeasureAt, now).takeIf { it > 0L }?.let {
                    delay(it)
                    continue
                }
                // Clearing `held` hands the frame to this iteration, so the `finally` block never
                // recycles a frame already kept or recycled here.
                held = null
                // Size is read now because the frame may be recycled before the exposure is
                // computed.
                val frameWidth = frame.width
                val frameHeight = frame.height
                val (measurement, started) = try {
                    val t = SystemClock.elapsedRealtime()
                    models.measure(frame, previousBox, false) to t
                } catch (cancelled: kotlinx.coroutines.CancellationException) {
                    if (!frame.isRecycled) frame.recycle()
                    throw cancelled
                } catch (e: Exception) {
                    if (!frame.isRecycled) frame.recycle()
                    // A run replaced during measuring exits without publishing a failure.
                    if (active.get() != run) return null
                    Timber.e(e, "Enrolment measure failed")
                    publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
                    return null
                }
                nextMeasureAt = nextMeasureAtMs(started, measurement.presence)
                // Only a single-face result is passed to the next measurement as the previous box.
                previousBox = measurement.takeIf { it.presence == BoxPresence.One }
                val assessment = when (measurement.presence) {
                    BoxPresence.None -> FaceRegistrationFrameAssessmentResult.Waiting
                    BoxPresence.Many -> FaceRegistrationFrameAssessmentResult.OnePerson
                    BoxPresence.One -> FaceRegistrationFrameAssessmentResult.Tracking
                }
                if (measurement.kept) {
                    // A kept frame is not recycled; the `kept` list now owns it.
                    kept.add(KeptFace(frame, measurement))
                    if (enrolmentStepCompleted(
                            lookDownDone = step == ScriptStep.LookDown,
                            keptSize = kept.size,
                            poseMet = poseMet(step, measurement),
                        )
                    ) {
                        // No next step means the script is done, and a copy of `kept` is returned.
                        val nextStep = step.next() ?: return kept.toList()
                        step = nextStep
                    }
                } else if (!frame.isRecycled) {
                    frame.recycle()
                }
                // Checked again after measuring so a replaced run sends no state.
                if (active.get() != run) return null
                val profile = step.profile()
                val target = exposureOf(measurement, frameWidth, frameHeight)
                states.send(FaceRegistrationServiceState.Registering(employee, profile, assessment, target))
            }
        } finally {
            held?.let { if (!it.isRecycled) it.recycle() }
        }
    }
}
