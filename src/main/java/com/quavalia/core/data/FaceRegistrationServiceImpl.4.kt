package com.quavalia.core.data

import com.quavalia.core.data.face.FaceModels
import com.quavalia.core.data.face.KeptFace
import com.quavalia.core.data.face.bitmapScreenMoireScore
import com.quavalia.core.data.face.evenlySpaced
import com.quavalia.core.data.face.medianScore
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.face.EnrolmentFinish
import com.quavalia.core.domain.face.EnrolmentSample
import com.quavalia.core.domain.face.finishEnrolment
import com.quavalia.core.domain.face.spoofChecksActive
import com.quavalia.core.domain.settings.DeviceToggleStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import timber.log.Timber

class FaceRegistrationServiceImpl(
    private val deviceToggles: DeviceToggleStore,
) : FaceRegistrationService {

    /** The enrolment run in flight. [accepting] tells whether its results are still taken. */
    private val active = AtomicReference<RegistrationRun?>(null)
    private val accepting = AtomicBoolean(false)

    /** Checks the kept frames for quality and spoofing, then stores the enrolment or publishes why it failed. */
    private suspend fun save(
        models: FaceModels,
        employee: Employee,
        kept: List<KeptFace>,
        run: RegistrationRun,
    ) {
        // Stop if the coroutine was cancelled, another run has replaced this one, or results are
        // no longer accepted, so a stale run never publishes or stores anything.
        if (!coroutineContext.isActive || active.get() !== run || !accepting.get()) return
        // One sample per kept frame, in the same order, so positions in measurements line up with
        // kept.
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
            // A quality failure ends the run before any anti-spoof or moire model runs.
            publishFailure(run, it)
            return
        }
        val medianAntiSpoofReal = medianAntiSpoofScore(models, kept)
        val maxScreenMoire = maxScreenMoire(kept)
        val livenessEnabled = spoofChecksActive(deviceToggles.livenessEnabled)
        if (livenessEnabled && medianAntiSpoofReal == null) {
            Timber.e("Enrolment anti-spoof gave no score. The enrolment is treated as a spoof.")
        }
        val spoofDetected = enrolmentSpoofDetected(
            livenessEnabled,
            medianAntiSpoofReal,
            maxScreenMoire,
        )
        Timber.i(
            "Enrolment spoof check medianAntiSpoofReal=%s moire=%.3f spoof=%s",
            medianAntiSpoofReal,
            maxScreenMoire,
            spoofDetected,
        )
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
        // Filter before spacing so every sampled frame has a face box.
        val samples = (kept.filter { it.measurement.faceBox != null }).evenlySpaced(5)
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
        // The median covers only frames that returned a score, for example 3 of 5. Null only when
        // none did.
        return if (scores.isNotEmpty()) scores.medianScore() else null
    }

    /** Strongest screen-replay moire score across kept frames, never below zero. */
    private fun maxScreenMoire(kept: List<KeptFace>): Float =
        kept.mapNotNull { frame ->
            val box = frame.measurement.faceBox ?: return@mapNotNull null
            try {
                bitmapScreenMoireScore(frame.bitmap, box)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e, "Enrolment moire check failed")
                // A failed frame counts as 0, which can never raise the maximum.
                0f
            }
        }.fold(0f) { strongest, score -> if (score > strongest) score else strongest }

}
