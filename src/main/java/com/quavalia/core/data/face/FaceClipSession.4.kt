package com.quavalia.core.data.face

import com.quavalia.core.domain.face.AmbientLight
import com.quavalia.core.domain.face.ClockRefusal
import com.quavalia.core.domain.face.FaceClockController
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.FaceRegion
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.MatchDecision
import com.quavalia.core.domain.face.SunlightHint
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal class FaceClipSession(
    private val accepting: AtomicBoolean,
    private val sunlightHint: SunlightHint,
    private val controller: FaceClockController,
) {
    private var gallery: Map<String, FaceTemplatePack>? = null
    private val kept = ArrayList<KeptFace>()
    private var lookFrames = 0
    private var lookMeasureNs = 0L

    // Matches the current look against the gallery and decides how the clock reacts.
    private suspend fun match(models: FaceModels, exposure: FaceExposureTarget): Boolean {
        // Work on a copy so that recycling or refilling `kept` later cannot change the frames this
        // look is judged on.
        val frames = kept.toList()
        val chosenIdx = selectFrontalIndex(frames)
        // Captured before the counters are reset below, so every noted look reports the totals
        // measured for this look.
        val measureFrames = lookFrames
        val measureNs = lookMeasureNs
        val sunHint = sunlightHint.onLook(medianClippedFraction(frames))
        if (chosenIdx == null) {
            noteLook(frames, measureFrames, measureNs, encodeMs = 0, moire = null, chosenIdx, "not_recognized", null, exposure)
            return warnAndContinue(ClockRefusal.NotRecognized, exposure, sunHint)
        }

        // The chosen frame stays first, and a region that picks that same frame or an already
        // listed one is not encoded twice.
        val encodeIdx = LinkedHashSet<Int>().apply {
            add(chosenIdx)
            for (region in FaceRegion.entries) selectRegionIndex(frames, region)?.let { add(it) }
        }
        val moire: Float?
        var spoofReading: SpoofReading? = null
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
                    lowestAntiSpoofReal, antiSpoofScores, moire, controller.isSpoofLocked(),
                )
                noteLook(frames, measureFrames, measureNs, 0, moire, chosenIdx, "deepfake", null, exposure, spoofReading)
                lookFrames = 0
                lookMeasureNs = 0L
                // The deepfake warning is raised without the sunlight hint, unlike the other
                // refusals.
                return warnAndContinue(ClockRefusal.Deepfake, exposure)
            }
        } else {
            moire = null
        }

        val (encodings, encodeMs) = try {
            val encodeStarted = System.nanoTime()
            val encodings = encodeChosen(models, frames, encodeIdx)
            // Nanoseconds to whole milliseconds, truncated, so 45_900_000 ns gives 45 ms.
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
            // A model failure ends the session: new looks are refused, held frames are recycled
            // and the failure is emitted.
            accepting.set(false)
            recycleKept()
            emitFailed()
            return true
        }
        // A failed whole-face embedding is not fatal; matching goes on with a null vector.
        val wholeFaceVector = try {
            models.encodeWholeFace(frames[chosenIdx].measurement)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "Whole face was not embedded")
            null
        }
        val live = liveObservation(frames, encodings, chosenIdx, wholeFaceVector, AmbientLight.latest())
        if (live == null) {
            noteLook(frames, measureFrames, measureNs, encodeMs, moire, chosenIdx, "not_recognized", null, exposure, spoofReading)
            return warnAndContinue(ClockRefusal.NotRecognized, exposure, sunHint)
        }
        val decision: MatchDecision
        try {
            // A gallery that was never set is matched as empty.
            decision = decideObservedMatch(live, gallery ?: emptyMap(), strictness().toDouble())
            // Locale.US keeps the decimal point as '.' in the log whatever the device locale, and
            // "none" marks a pack with no cosine.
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
                // The look is snapshotted before the frames are recycled, so it still reads their
                // data.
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

}
