package com.quavalia.core.data.face

import android.graphics.Bitmap
import com.quavalia.core.domain.authenticator.ShownFaceWarning
import com.quavalia.core.domain.face.BoxPresence
import com.quavalia.core.domain.face.ClockRefusal
import com.quavalia.core.domain.face.ClockSignal
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.FaceClockController
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.holdClockWarning
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import timber.log.Timber

/**
 * Runs the on-device face clock for one capture session.
 *
 * Source frames kept as samples are held in [kept] until they are matched or recycled.
 */
internal class FaceClipSession(
    private val faceStore: FaceTemplateRepositoryImpl,
    private val thumbnailCodec: FaceAvatarCodec,
    private val imageCoordinates: ImageCoordinates,
    private val faceScope: CoroutineScope,
    private val accepting: AtomicBoolean,
    private val onEvent: suspend (FaceClipEvent) -> Unit,
) {
    private val controller = FaceClockController()
    private var gallery: Map<String, FaceTemplatePack>? = null
    private var galleryLoad: Deferred<StoredFaces>? = null
    private var previous: FaceMeasurement? = null
    private val kept = ArrayList<KeptFace>()
    private var promptPose: FaceMeasurement? = null
    private var lifeOrigin: FaceMeasurement? = null
    private var latchedWarning: ClockRefusal? = null
    private var latchedShown: ShownFaceWarning? = null
    private var frameTime: Long = 0L

    /**
     * Handle one classified frame.
     *
     * Returns the match result when the clock asks for a match, true when the face gallery could
     * not be loaded, and false otherwise.
     */
    private suspend fun handle(models: FaceModels, frame: Bitmap, measurement: FaceMeasurement): Boolean {
        val frameWidth = frame.width
        val frameHeight = frame.height
        if (measurement.presence == BoxPresence.One) {
            if (gallery == null) {
                try {
                    // Use the pending load if there is one, otherwise load the stored faces now.
                    val load = galleryLoad
                    val stored = load?.await() ?: loadStoredFaces()
                    gallery = packsWithReferenceFaces(stored.packs, stored.avatars, models)
                } catch (cancelled: CancellationException) {
                    // Recycle the frame before rethrowing the cancellation.
                    if (!frame.isRecycled) frame.recycle()
                    // CancellationException is itself an Exception, so it must be rethrown here or
                    // the general handler below would swallow it and stop the coroutine from being
                    // cancelled.
                    throw cancelled
                } catch (error: Exception) {
                    Timber.e(error, "Face gallery was not loaded")
                    // A failed gallery load turns off accepting and ends this frame with true,
                    // with the frame recycled because it is never kept.
                    accepting.set(false)
                    if (!frame.isRecycled) frame.recycle()
                    emitFailed()
                    return true
                }
            }
            // Only single-face frames become previous, so yaw and growth are never measured across
            // a lost or extra face.
            previous = measurement
        } else {
            // Losing the single face drops the gallery so it is loaded again, resets the anchors
            // and frees all kept frames.
            gallery = null
            previous = null
            promptPose = null
            lifeOrigin = null
            recycleKept()
        }

        // Stamped on every frame, including frames with no face or several faces.
        frameTime = System.currentTimeMillis()
        val presenceSignal = controller.onPresence(measurement.presence)
        if (promptPose == null && presenceSignal is ClockSignal.ShowPrompt) {
            promptPose = measurement
        }
        val (yawDelta, growth) = yawAndGrowth(measurement)
        val expression = liveExpression(measurement, frameWidth, frameHeight)
        val sampleSignal: ClockSignal? =
            if (measurement.kept && deliversSample(presenceSignal)) {
                // The life anchor is the first kept sample after a reset, unless a prompt below
                // replaces it.
                if (lifeOrigin == null) lifeOrigin = measurement
                // The kept list now owns this frame; it must not be recycled here and is freed
                // only by recycleKept or later matching.
                kept.add(KeptFace(frame, measurement))
                scheduleChosen(models, kept)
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
        val exposure = exposureOf(measurement, frameWidth, frameHeight)
        val decision = holdClockWarning(signal, latchedWarning)
        latchedWarning = decision.latched
        // Drop the shown warning when a new warning arrives or none is latched.
        if (signal is ClockSignal.Warn || decision.latched == null) latchedShown = null
        if (signal is ClockSignal.Warn) {
            // A warning discards all kept samples, so collection starts again from empty.
            recycleKept()
            onEvent(guidance(decision.display, exposure, converged = false))
        } else if (signal == ClockSignal.Match) {
            // A match frame returns the match result and emits no guidance event.
            return match(models, exposure)
        } else {
            val event = withLatchedWarning(guidance(decision.display, exposure, converged = false))
            onEvent(event)
        }
        return false
    }
}
