package com.quavalia.core.data.face.debug

import android.os.Build
import com.quavalia.core.domain.face.FacePipelineConstants
import com.quavalia.core.domain.face.debug.FaceCaptureReport
import com.quavalia.core.domain.face.debug.FaceCaptureSample
import com.quavalia.core.domain.face.debug.FaceDebugClock
import com.quavalia.core.domain.face.debug.FaceDebugDocument
import com.quavalia.core.domain.face.debug.FaceDebugLook
import com.quavalia.core.domain.face.debug.FaceDebugStoredFile
import com.quavalia.core.domain.face.debug.planFaceDebugDirectory
import com.quavalia.core.domain.face.debug.faceDebugEmployeeToken
import com.quavalia.core.domain.face.debug.faceDebugFileName
import com.quavalia.core.domain.face.debug.faceDebugStamp
import com.quavalia.core.domain.face.debug.faceDebugSucceeded
import com.quavalia.core.domain.face.debug.renderFaceDebugXml
import com.quavalia.core.domain.face.debug.trimFaceDebugImages
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * One biometric attempt's debug record: collects the look reports and clock events delivered to
 * it and writes one XML file when finished.
 *
 * Best-effort: the write is fenced in [Exception] and logs only the exception type; a failed
 * write never propagates to the caller. [deviceModel] and [environment] are taken as constructor
 * parameters so the session is constructible without Android.
 */
internal class FaceDebugSession(
    private val directory: File,
    private val deviceModel: String = FaceDebugSession.deviceModel(),
    private val started: Instant = Instant.now(),
    private val environment: String = "environmentDevelopment",
) : FaceDebugSink {
    /**
     * Shared state below is guarded by synchronized(this). The defaults stand in the file when
     * sessionFacts is never called.
     */
    private val looks = mutableListOf<FaceDebugLook>()
    private val clocks = mutableListOf<FaceDebugClock>()
    private var cameraDirection = "unknown"
    private var flashEnabled = false
    private var strictness = 0.5
    private var spoofChecksActive = false
    private var finished = false

    /** Records the session facts known up front. */
    override fun sessionFacts(
        cameraDirection: String,
        flashEnabled: Boolean,
        strictness: Double,
        spoofChecksActive: Boolean,
    ) = synchronized(this) {
        this.cameraDirection = cameraDirection
        this.flashEnabled = flashEnabled
        this.strictness = strictness
        this.spoofChecksActive = spoofChecksActive
    }

    /** A look report; re-trims after every append so memory stays bounded mid-session. */
    override fun recordLook(look: FaceDebugLook): Unit = synchronized(this) {
        if (finished) return
        // Caps the list at 30 while keeping the first look: index 1 is dropped, not index 0. For
        // example, 30 looks plus a new one gives 29, then 30 again.
        if (looks.size >= 30 && looks.size > 1) looks.removeAt(1)
        looks += look
        // The trimmed result replaces the list, so later appends build on the trimmed looks.
        val trimmed = trimFaceDebugImages(looks)
        looks.clear()
        looks += trimmed
    }

    override fun recordClock(clock: FaceDebugClock): Unit = synchronized(this) {
        if (finished) return
        clocks += clock
    }

    /** Writes the one file; only the first call does anything. */
    override fun finish(closedBecause: String) {
        // Only the document is built under the lock. Disk work runs after the lock is released, so
        // recordLook and recordClock callers never wait on it.
        val document = synchronized(this) {
            if (finished) return
            // Once set, later finish, recordLook and recordClock calls return without effect.
            finished = true
            // The latest capture report is read once, at close, so the file reflects the final
            // frame settings.
            document(closedBecause, sample = FaceCaptureReport.latest())
        }
        try {
            directory.mkdirs()
            // Each write sweeps the directory too.
            sweep(directory)
            val xml = renderFaceDebugXml(document)
            val name = faceDebugFileName(
                employeeToken = faceDebugEmployeeToken(document),
                stampUtc = faceDebugStamp(document.started),
                success = faceDebugSucceeded(document),
                existingNames = directory.list()?.toSet().orEmpty(),
            )
            // Write to `.partial` first, then rename: a name present only as `.partial` was
            // interrupted mid-write and must not parse as a complete file.
            val partial = File(directory, "$name.partial")
            partial.writeText(xml)
            // renameTo can fail without throwing. Copying and then deleting the partial still
            // leaves the complete name in place.
            if (!partial.renameTo(File(directory, name))) {
                partial.copyTo(File(directory, name), overwrite = true)
                partial.delete()
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw error
        } catch (
            @Suppress("TooGenericExceptionCaught") error: Exception,
        ) {
            Timber.w("Face debug file failed: %s", error.javaClass.simpleName)
        } finally {
            // Pairs with setRecording(true) in open. It runs on success, failure and cancellation,
            // but not on repeated finish calls.
            FaceCaptureReport.setRecording(false)
        }
    }

    /**
     * toList copies the lists, so the document does not share the session's mutable lists.
     */
    private fun document(
        closedBecause: String,
        sample: FaceCaptureSample?,
    ): FaceDebugDocument = FaceDebugDocument(
        started = started,
        deviceModel = deviceModel,
        // The capture report's camera is used only when the report also carries the flash request,
        // so a file matches the frames in it; otherwise the session facts are used.
        cameraDirection = sample?.takeIf { it.flashRequested != null }?.camera ?: cameraDirection,
        flashEnabled = sample?.flashRequested ?: flashEnabled,
        flashApplied = sample?.flashApplied,
        flashKind = sample?.flashKind,
        ambientLux = sample?.ambientLux,
        compensationEv = sample?.compensationEv,
        compensationIndex = sample?.compensationIndex,
        compensationStepEv = sample?.compensationStepEv,
        exposureTimeNs = sample?.exposureTimeNs,
        sensitivityIso = sample?.sensitivityIso,
        aeState = sample?.aeState,
        strictness = strictness,
        spoofChecksActive = spoofChecksActive,
        lumaNormalisation = FacePipelineConstants.LUMA_NORMALISATION.name,
        environment = environment,
        looks = looks.toList(),
        clocks = clocks.toList(),
        closedBecause = closedBecause,
    )

    internal companion object {
        /** Opens a session and runs the first sweep of the debug directory. */
        fun open(cacheDir: File): FaceDebugSession {
            val directory = File(cacheDir, "biometric-clock-debug")
            try {
                directory.mkdirs()
                sweep(directory)
            } catch (
                @Suppress("TooGenericExceptionCaught") error: Exception,
            ) {
                Timber.w("Face debug sweep failed: %s", error.javaClass.simpleName)
            }
            // Recording starts and a session is returned even when the sweep failed.
            FaceCaptureReport.setRecording(true)
            return FaceDebugSession(directory)
        }

        /**
         * Applies [planFaceDebugDirectory]'s renames and deletions to the real directory; a file
         * whose rename fails is deleted.
         */
        private fun sweep(directory: File) {
            val files = directory.listFiles()?.map {
                FaceDebugStoredFile(it.name, it.length(), it.lastModified())
            }.orEmpty()
            val action = planFaceDebugDirectory(files, System.currentTimeMillis())
            // A rename whose target is also slated for deletion just deletes the source. A source
            // that cannot be renamed is deleted too.
            action.renames.forEach { (from, to) ->
                val source = File(directory, from)
                if (to in action.deleteNames) {
                    source.delete()
                } else if (!source.renameTo(File(directory, to))) {
                    source.delete()
                }
            }
            // Rename sources were already handled above, so they are skipped here.
            action.deleteNames
                .filter { it !in action.renames }
                .forEach { File(directory, it).delete() }
        }

        /** Manufacturer and model of this device. */
        private fun deviceModel(): String = buildString {
            append(Build.MANUFACTURER)
            append(' ')
            append(Build.MODEL)
        }
    }
}
