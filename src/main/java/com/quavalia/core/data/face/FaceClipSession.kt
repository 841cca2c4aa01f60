package com.quavalia.core.data.face

import android.content.Context
import android.graphics.Bitmap
import com.quavalia.core.data.face.debug.FaceDebugSink
import com.quavalia.core.domain.authenticator.ShownFaceWarning
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.ClockRefusal
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.FaceClockController
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.LeanPrompt
import com.quavalia.core.domain.face.SunlightHint
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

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

    private val appContext: Context = context.applicationContext
    private val mailbox = BitmapMailbox()

    private val accepting = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    private var job: Job? = null
    private var galleryLoad: Deferred<StoredFaces>? = null
    private var models: FaceModels? = null
    private var gallery: Map<String, FaceTemplatePack>? = null

    private val random = Random.Default
    private val controller = FaceClockController(
        elapsedNs = { frameTime },
        leanRoll = { LeanPrompt.entries[random.nextInt(LeanPrompt.entries.size)] },
        onPromptIssued = {
            sunlightHint.reset()
            spoofWarned = false
        },
    )

    private val kept = ArrayList<KeptFace>()
    private var promptPose: FaceMeasurement? = null
    private var lookFrames = 0
    private var lookMeasureNs = 0L
    private var previous: FaceMeasurement? = null
    private var settled = false
    private var latchedWarning: ClockRefusal? = null
    private var latchedShown: ShownFaceWarning? = null
    private var spoofWarned = false
    private var lifeOrigin: FaceMeasurement? = null

    private var frameTime: Long = 0L

    private val sunlightHint = SunlightHint()

    /** Whether the clock controller has locked the session after a spoof. */
    fun isSpoofLocked(): Boolean = controller.isSpoofLocked

    fun start(scope: CoroutineScope) {
        // Set before launching so frames offered while models load are queued rather than dropped.
        accepting.set(true)
        val job = scope.launch(Dispatchers.Default) {
            // The gallery loads while models are acquired. As a child of this job, it is cancelled
            // with it.
            galleryLoad = async { loadGallery(this@FaceClipSession) }

            val acquired = try {
                FaceModelPool.acquire(appContext)
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that a cancelled job unwinds normally instead of
                // being reported as a model failure.
                throw cancellation
            } catch (error: Exception) {
                Timber.e(error, "Face models unavailable")
                // With no loop to consume frames, later offers must recycle their bitmaps rather
                // than queue them.
                accepting.set(false)
                emitFailed()
                return@launch
            }

            models = acquired
            try {
                loop(acquired)
            } finally {
                recycleKept()
                mailbox.drain()
                // Clears the field only if it still holds this acquisition.
                if (models === acquired) models = null
            }
        }
        this.job = job
    }

    /**
     * Hands a camera frame to the session. Anything that is not a bitmap is ignored;
     * a bitmap that is not queued is recycled here.
     */
    fun offer(frame: Any) {
        if (frame !is Bitmap) return
        if (accepting.get() && !frame.isRecycled) {
            mailbox.offer(frame)
        } else {
            if (!frame.isRecycled) frame.recycle()
        }
    }

    /** Ends the session, releasing models and kept frames. */
    fun close() {
        closed.set(true)
        // Cleared before cancelling so that frames arriving during shutdown are recycled, not
        // queued.
        accepting.set(false)
        val job = this.job
        job?.cancel()
        // Blocks the caller until the loop's finally block has run, so the cleanup below never
        // overlaps it.
        job?.let { runBlocking { it.join() } }
        models = null
        recycleKept()
        mailbox.drain()
    }
}
