package com.quavalia.core.data.face

import com.quavalia.core.data.face.debug.FaceDebugSink
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.ShownFaceWarning
import com.quavalia.core.domain.face.ClockRefusal
import com.quavalia.core.domain.face.ClockSignal
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.FaceClockController
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.debug.FaceDebugLook
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import java.util.concurrent.CancellationException
import timber.log.Timber

class FaceClipSession(
    private val settingRepository: SettingRepository,
    private val flashSessionState: FlashSessionState,
    private val debug: FaceDebugSink?,
    private val onEvent: suspend (FaceClipEvent) -> Unit,
    private val controller: FaceClockController,
) {
    private var latchedWarning: ClockRefusal? = null
    private var latchedShown: ShownFaceWarning? = null
    private var spoofWarned = false

    /**
     * The match was declined for [reason]: warn and keep matching instead of ending the attempt.
     */
    private suspend fun warnAndContinue(
        reason: ClockRefusal,
        exposure: FaceExposureTarget,
        sunHint: Boolean = false,
    ): Boolean {
        val signal = controller.onMatchDeclined(reason)
        latchedWarning = reason
        // A repeat Deepfake warning after an earlier one asks the subject to step out of frame.
        val forceStepAway = reason == ClockRefusal.Deepfake && spoofWarned
        val shown =
            if (signal is ClockSignal.Warn) {
                when {
                    // The sunlight hint takes precedence over the step-away; both apply only when
                    // the controller signals Warn.
                    sunHint -> ShownFaceWarning.MoveOutOfSunlight
                    forceStepAway -> ShownFaceWarning.SpoofLockedStepAway
                    else -> null
                }
            } else {
                null
            }
        // Overwritten on every decline, so a null here clears the override from an earlier
        // decline.
        latchedShown = shown
        if (reason == ClockRefusal.Deepfake) {
            // Set only after forceStepAway is computed, so the first Deepfake decline gets the
            // normal warning and only later ones force the step-away.
            spoofWarned = true
        }
        recycleKept()
        onEvent(guidance(signal, exposure, false).withLatchedWarning())
        // Always false; the decline is reported through the emitted guidance instead.
        return false
    }

    private fun FaceClipEvent.Guidance.withLatchedWarning(): FaceClipEvent.Guidance {
        val shown = latchedShown ?: return this
        val assessment = assessment
        // Only a Warning assessment is swapped for the latched warning; any other assessment
        // passes through unchanged.
        if (assessment !is FaceVerificationFrameAssessmentResult.Warning) return this
        return copy(assessment = FaceVerificationFrameAssessmentResult.Warning(shown))
    }

    private suspend fun publishDebugFacts() {
        val sink = debug ?: return
        try {
            val rawCamera = settingRepository.getSetting(SettingId.LastUsedCameraDirection).value
            val flash = flashSessionState.enabled.value
            val label =
                rawCamera.ifBlank { "front" }
            sink.sessionFacts(
                cameraLabel = label,
                flashOnThisSignIn = flash,
                strictness = strictness(),
                spoofChecksEnabled = spoofChecksEnabled(),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; only other failures are
            // logged and ignored.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            Timber.w("Face debug facts failed: %s", e.javaClass.simpleName)
        }
    }

    private suspend fun noteLook(
        frames: List<KeptFace>,
        frameCount: Int,
        measureNs: Long,
        encodeMs: Long,
        moire: Float?,
        shapeIndex: Int?,
        outcome: String,
        live: LiveObservation,
        exposure: FaceExposureTarget,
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

    private fun publishLook(look: FaceDebugLook) {
        // Debug recording failures are swallowed so they never end the face session.
        try {
            debug?.recordLook(look)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w("Face debug look failed: %s", e.javaClass.simpleName)
        }
    }
}
