package com.quavalia.core.data.face

import com.quavalia.core.data.face.debug.FaceDebugSink
import com.quavalia.core.data.face.debug.captureFaceDebugLook
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.FaceClockController
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.StoredFaceRow
import com.quavalia.core.domain.face.debug.FaceDebugLook
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.face.selectActivePacks
import com.quavalia.core.domain.face.spoofChecksActive
import java.util.concurrent.CancellationException
import timber.log.Timber

class FaceClipSession(
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val settingRepository: SettingRepository,
    private val deviceToggles: DeviceToggleStore,
    private val controller: FaceClockController,
    private val debug: FaceDebugSink? = null,
) {
    private var gallery: Map<String, FaceTemplatePack>? = null
    private var models: FaceModels? = null
    private val kept = ArrayList<KeptFace>()

    private suspend fun strictness(): Double {
        val value = settingRepository.getSetting(SettingId.FaceMatchStrictness).value
        // Non-numeric or empty values fall back to 0.5, and numbers are clamped to [0, 1]; for
        // example, "1.7" becomes 1.0.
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
        // Without a sink, no setting is read and no candidates are ranked.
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
                controller.isSpoofLocked(),
                strict,
                gallery?.size ?: 0,
                outcome,
                candidates,
                employeeNumber,
                exposure,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; any other failure only drops
            // the debug look and never fails the clock-in.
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
            // Deleted templates and empty images never become avatars, so an employee with neither
            // gets no avatar entry.
            if (template.isDeleted || template.rawImageData.isEmpty()) continue
            val stamp = template.lastModified.toEpochMillisTimestamp()
            val current = avatars[template.employeeId]
            // Only a strictly older stamp is skipped, so on equal timestamps the template listed
            // later replaces the earlier avatar.
            if (current != null && stamp < current.first) continue
            avatars[template.employeeId] = stamp to template.rawImageData
        }
        val packs = selectActivePacks(rows)
        return StoredFaces(packs, avatars.mapValues { it.value.second })
    }

    private fun spoofChecksEnabled(): Boolean = spoofChecksActive(deviceToggles.livenessEnabled)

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
                    // A failed frame counts as 0 and cannot raise the maximum. With no usable
                    // frames the score stays 0.
                    0f
                }
            if (score > strongest) strongest = score
        }
        return strongest
    }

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

    private fun recycleKept() {
        models?.discardPartEncodes()
        // The isRecycled check keeps an already recycled bitmap from being recycled twice.
        // Clearing afterwards stops later checks from reading freed frames.
        kept.forEach { frame ->
            if (!frame.bitmap.isRecycled) frame.bitmap.recycle()
        }
        kept.clear()
    }
}
