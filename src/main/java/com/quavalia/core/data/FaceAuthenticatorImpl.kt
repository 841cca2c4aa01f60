/*
 * Drives employee face registration and face verification from camera frames, using ML Kit face
 * detection and a TensorFlow Lite embedding model. Every step is routed through a StateMachine
 * whose onEnter blocks copy the current phase into mState, which callers observe through state.
 * Public calls and activity lifecycle events from the EventBus become Events; an event with no
 * handler in the current state leaves the machine where it is. processFrame sends each bitmap to
 * the registration or verification path according to the machine's state. Background jobs in
 * mScope report their results back as further events, and those events only take effect while the
 * machine is still in the state that launched them.
 */
package com.quavalia.core.data

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import com.quavalia.core.domain.ByteArrayUtils
import com.quavalia.core.domain.authenticator.AuthenticationErrorReason
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.utcZonedDateTimeFromLocal
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.tinder.StateMachine
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Construction already does work: it builds two detector clients, loads the model asset through
 * applicationContext and starts two collectors on eventBus.
 */
class FaceAuthenticatorImpl(
    private val applicationContext: Context,
    private val eventBus: EventBus,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
) : FaceAuthenticator {

    /**
     * The SupervisorJob keeps one failed child job, such as a detector or repository exception in
     * a launched task, from cancelling the event-bus collectors that share this scope.
     */
    private val mScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Written only from state onEnter blocks (this instance is also handed to the onEnter
     * objects), so it lags the machine only by the time an onEnter takes; starts as Disabled
     * before any event arrives.
     */
    internal val mState =
        MutableStateFlow<AuthenticatorState>(AuthenticatorState.Disabled)

    /**
     * One accepted pose capture: embeddings is the L2-normalised model output, templateData the
     * same floats serialised by ByteArrayUtils, and rawImageData the cropped face as a JPEG at
     * quality 100.
     */
    data class RegistrationTemplateEntry(
        val embeddings: FloatArray,
        val templateData: ByteArray, // Face embeddings serialised to byte array
        val rawImageData: ByteArray, // Face pic as a byte array
    ) {
        // The generated data-class equals would compare the arrays by reference, so two entries
        // with identical contents would differ; contentEquals compares them element by element.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as RegistrationTemplateEntry

            if (!embeddings.contentEquals(other.embeddings)) return false
            if (!templateData.contentEquals(other.templateData)) return false
            if (!rawImageData.contentEquals(other.rawImageData)) return false

            return true
        }

        // Kept consistent with equals by combining content hashes, so equal entries hash alike in
        // sets and maps.
        override fun hashCode(): Int {
            var result = embeddings.contentHashCode()
            result = 31 * result + templateData.contentHashCode()
            result = 31 * result + rawImageData.contentHashCode()
            return result
        }
    }

    /**
     * Progress of one registration session, replaced by a new copy on each accepted capture rather
     * than mutated. Pose slots fill in the order forward, up, right, down, left; progress rises by
     * 0.2 per pose; lastCaptureTime is the epoch-millisecond time of the last accepted capture,
     * and 0 means none yet.
     */
    data class RegistrationState(
        val employee: Employee,
        val faceForward: RegistrationTemplateEntry? = null,
        val faceUp: RegistrationTemplateEntry? = null,
        val faceRight: RegistrationTemplateEntry? = null,
        val faceDown: RegistrationTemplateEntry? = null,
        val faceLeft: RegistrationTemplateEntry? = null,
        val progress: Float = 0f,
        val lastCaptureTime: Long = 0,
    )

    /**
     * Inputs to the machine, from three sources: the public methods, EventBus lifecycle and verify
     * events, and background jobs reporting permission, storage or matching results.
     */
    sealed class Event {
        data object OnStart : Event() {
            override fun toString(): String {
                return "OnStart"
            }
        }

        data object OnStop : Event() {
            override fun toString(): String {
                return "OnStop"
            }
        }

        data class OnActivityLifecycleResume(val activity: Activity) : Event()
        data class OnActivityLifecyclePause(val activity: Activity) : Event()
        data class OnBeginRegisterCapture(val employee: Employee) : Event()
        data class OnBeginVerifyCapture(val ignoreUnknownFaces: Boolean) : Event()
        data object OnEndCapture : Event() {
            override fun toString(): String {
                return "OnEndCapture"
            }
        }

        data object OnAcknowledgeCapture : Event() {
            override fun toString(): String {
                return "OnAcknowledgeCapture"
            }
        }

        data object OnCameraPermissionCheckSuccess : Event() {
            override fun toString(): String {
                return "OnCameraPermissionCheckSuccess"
            }
        }

        data object OnCameraPermissionCheckFailure : Event() {
            override fun toString(): String {
                return "OnCameraPermissionCheckFailure"
            }
        }

        /**
         * Fired after each of the first four poses, carrying the state with one more slot filled;
         * the fifth pose fires OnRegistrationCaptureComplete instead, which starts storage.
         */
        data class OnRegistrationCaptureIncomplete(val state: RegistrationState) : Event(
            ) {

        }

        data class OnRegistrationCaptureComplete(val state: RegistrationState) : Event(

        )

        data class OnVerificationSuccess(
            val employee: Employee, val timestamp: ZonedDateTime
        ) : Event()

        data class OnVerificationFailure(
            val reason: AuthenticationErrorReason, val timestamp: ZonedDateTime
        ) : Event()

        /**
         * Carries the crop of the single face found in a verification frame, not the whole frame.
         */
        data class OnVerificationFrameFaceDetected(val face: Bitmap) : Event()
        data object OnEmployeeFaceRegistrationDataStoreSuccess : Event() {
            override fun toString(): String {
                return "OnEmployeeFaceRegistrationDataStoreSuccess"
            }
        }
        data object OnEmployeeFaceRegistrationDataStoreFailure : Event() {
            override fun toString(): String {
                return "OnEmployeeFaceRegistrationDataStoreFailure"
            }
        }
    }

    /**
     * Internal states, finer than AuthenticatorState: InitialState, Initializing and Disabled all
     * publish AuthenticatorState.Disabled.
     */
    sealed class State {
        data object InitialState : State() {
            override fun toString(): String {
                return "InitialState"
            }
        }

        /**
         * Holds the activity whose camera permission check is in flight.
         */
        data class Initializing(val activity: Activity) : State()
        data object Disabled : State() {
            override fun toString(): String {
                return "Disabled"
            }
        }

        data object Unsupported : State() {
            override fun toString(): String {
                return "Unsupported"
            }
        }

        data object Idle : State() {
            override fun toString(): String {
                return "Idle"
            }
        }

        data class RegistrationCaptureInProgress(
            val state: RegistrationState,
        ) : State()

        data class RegistrationCaptureProcessing(val state: RegistrationState) : State()
        data object RegistrationCaptureSuccess : State() {
            override fun toString(): String {
                return "RegistrationCaptureSuccess"
            }
        }

        data object RegistrationCaptureFailure : State() {
            override fun toString(): String {
                return "RegistrationCaptureFailure"
            }
        }

        /**
         * ignoreUnknownFaces is carried from InProgress into Processing so the Processing state
         * can decide whether an unknown face retries or fails.
         */
        data class VerificationCaptureInProgress(val ignoreUnknownFaces: Boolean) : State()
        data class VerificationCaptureProcessing(val ignoreUnknownFaces: Boolean) : State()
        data class VerificationCaptureSuccess(val employee: Employee, val timestamp: ZonedDateTime) :
            State()

        data class VerificationCaptureFailure(
            val reason: AuthenticationErrorReason, val timestamp: ZonedDateTime
        ) : State()
    }

    /**
     * Has no subclasses, so the machine emits no side effects; all work happens inside the
     * transition handlers themselves.
     */
    internal sealed class SideEffect {}

    /**
     * Two detectors because only registration needs eye-open probabilities, which require
     * classification to be enabled.
     */
    private val mRegistrationDetector: FaceDetector
    private val mVerificationDetector: FaceDetector
    /**
     * Shared between the machine handlers, which write it, and processRegistrationFrame, which
     * reads it; null until the first OnBeginRegisterCapture in Idle.
     */
    private var mRegistrationState: FaceAuthenticatorImpl.RegistrationState? = null
    private val mStateMachine: StateMachine<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>
    private val mMobileFaceNetInterpreter: Interpreter

    private var mLastEmployee: Employee? = null
    private var mLastEmployeeVerifyTimestamp: Long? = null

    init {
        // CLASSIFICATION_MODE_ALL is required by assessFaceQuality: without it the eye-open
        // probabilities come back null, default to 0 and fail the 0.5 check, so every registration
        // frame would be rejected.
        val userFacingFaceDetectorOptions = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()

        // Verification only uses the bounding box, so classification is left off.
        val backFacingFaceDetectorOptions = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .build()

        mRegistrationDetector = FaceDetection.getClient(userFacingFaceDetectorOptions)
        mVerificationDetector = FaceDetection.getClient(backFacingFaceDetectorOptions)

        mStateMachine = StateMachine.create {
            initialState(State.InitialState)

            // Only OnStart is handled here, so lifecycle and capture events that arrive before
            // start() have no effect.
            state<State.InitialState> {
                onEnter { mState.update { AuthenticatorState.Disabled } }
                on<Event.OnStart> {
                    transitionTo(State.Disabled)
                }
            }

            // A repeated resume relaunches the permission check without changing state; the
            // check's success or failure event is what moves the machine on, to Idle or Disabled.
            state<State.Initializing> {
                onEnter { mState.update { AuthenticatorState.Disabled } }
                on<Event.OnActivityLifecycleResume> {
                    mScope.launch { checkCameraPermissions(it.activity) }
                    dontTransition()
                }
                on<Event.OnActivityLifecyclePause> {
                    transitionTo(State.Disabled)
                }
                on<Event.OnCameraPermissionCheckSuccess> {
                    transitionTo(State.Idle)
                }
                on<Event.OnCameraPermissionCheckFailure> {
                    transitionTo(State.Disabled)
                }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
            }

            // Resume launches the permission check and moves to Initializing; the result events
            // are handled only there. start and stop are absorbed, so calling them again is
            // harmless.
            state<State.Disabled> {
                onEnter { mState.update { AuthenticatorState.Disabled } }
                on<Event.OnStart> {
                    dontTransition()
                }
                on<Event.OnActivityLifecycleResume> {
                    mScope.launch { checkCameraPermissions(it.activity) }
                    transitionTo(State.Initializing(it.activity))
                }
                on<Event.OnStop> {
                    dontTransition()
                }
            }

            // Only OnStop is handled, and it keeps the state, so every other event is ignored
            // here.
            state<State.Unsupported> {
                onEnter { mState.update { AuthenticatorState.Unsupported } }
                on<Event.OnStop> {
                    dontTransition()
                }
            }

            // Idle is the only state that accepts a begin call; in every other state
            // beginRegisterCapture and beginVerifyCapture do nothing.
            state<State.Idle> {
                onEnter { mState.update { AuthenticatorState.Idle } }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
                on<Event.OnBeginRegisterCapture> {
                    // A fresh RegistrationState is stored in the shared field before the
                    // transition so the frame loop starts with all five slots empty, discarding
                    // any earlier session.
                    val registrationState = FaceAuthenticatorImpl.RegistrationState(it.employee)
                    mRegistrationState = registrationState
                    transitionTo(
                        State.RegistrationCaptureInProgress(
                            registrationState
                        )
                    )
                }
                on<Event.OnBeginVerifyCapture> {
                    transitionTo(
                        State.VerificationCaptureInProgress(
                            ignoreUnknownFaces = it.ignoreUnknownFaces
                        )
                    )
                }
            }

            state<State.RegistrationCaptureInProgress> {
                onEnter(RegistrationCaptureInProgressOnEnter(this@FaceAuthenticatorImpl))
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
                on<Event.OnEndCapture> {
                    // Ending a registration early counts as a failure, whatever poses were already
                    // captured.
                    transitionTo(FaceAuthenticatorImpl.State.RegistrationCaptureFailure)
                }
                on<Event.OnRegistrationCaptureIncomplete> {
                    // The shared field must follow the event's state, because
                    // processRegistrationFrame reads mRegistrationState, not the machine state;
                    // without this assignment the same pose slot would stay empty and be captured
                    // again.
                    mRegistrationState = it.state
                    transitionTo(copy(state = it.state))
                }
                on<Event.OnRegistrationCaptureComplete> {
                    // Storage runs in the background; its success or failure event is handled only
                    // by RegistrationCaptureProcessing, the state entered next.
                    mScope.launch { storeEmployeeFaceRegistrationData(it.state) }
                    transitionTo(FaceAuthenticatorImpl.State.RegistrationCaptureProcessing(it.state))
                }
            }

            state<FaceAuthenticatorImpl.State.RegistrationCaptureProcessing> {
                // Waits for the storage job; only its two result events and OnStop are handled.
                onEnter { mState.update { AuthenticatorState.RegistrationCaptureProcessing } }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
                on<Event.OnEmployeeFaceRegistrationDataStoreFailure> {
                    transitionTo(
                        FaceAuthenticatorImpl.State.RegistrationCaptureFailure
                    )
                }
                on<Event.OnEmployeeFaceRegistrationDataStoreSuccess> {
                    transitionTo(FaceAuthenticatorImpl.State.RegistrationCaptureSuccess)
                }
            }

            state<FaceAuthenticatorImpl.State.RegistrationCaptureSuccess> {
                onEnter(RegistrationCaptureSuccessEnter(this@FaceAuthenticatorImpl))
                on<Event.OnAcknowledgeCapture> {
                    // Acknowledging a registration result returns to Idle, ready for the next
                    // begin call.
                    transitionTo(FaceAuthenticatorImpl.State.Idle)
                }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
            }

            state<FaceAuthenticatorImpl.State.RegistrationCaptureFailure> {
                onEnter(RegistrationCaptureFailureOnEnter(this@FaceAuthenticatorImpl))
                on<Event.OnAcknowledgeCapture> {
                    transitionTo(FaceAuthenticatorImpl.State.Idle)

                }

                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
            }

            state<State.VerificationCaptureInProgress> {
                onEnter { mState.update { AuthenticatorState.VerificationCaptureInProgress } }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
                on<Event.OnEndCapture> {
                    // endCapture while waiting for a face reports TimedOut stamped with the
                    // current time.
                    transitionTo(
                        State.VerificationCaptureFailure(
                            AuthenticationErrorReason.TimedOut, ZonedDateTime.now()
                        )
                    )
                }
                on<Event.OnVerificationSuccess> {
                    transitionTo(State.VerificationCaptureSuccess(it.employee, it.timestamp))
                }
                on<Event.OnVerificationFailure> {
                    transitionTo(State.VerificationCaptureFailure(it.reason, it.timestamp))
                }
                on<Event.OnVerificationFrameFaceDetected> {
                    // Matching runs in the background while the state moves to Processing, so
                    // processFrame, which only handles the InProgress states, drops further frames
                    // until a result arrives.
                    mScope.launch { processFaceVerification(it.face) }
                    transitionTo(State.VerificationCaptureProcessing(ignoreUnknownFaces))
                }
            }

            state<FaceAuthenticatorImpl.State.VerificationCaptureProcessing> {
                onEnter { mState.update { AuthenticatorState.VerificationCaptureProcessing } }
                on<Event.OnVerificationSuccess> {
                    transitionTo(FaceAuthenticatorImpl.State.VerificationCaptureSuccess(it.employee, it.timestamp))
                }

                on<Event.OnVerificationFailure> {
                    // A single retry: with ignoreUnknownFaces true an UnknownEmployee result goes
                    // back to InProgress with the flag cleared, so a second unknown face fails.
                    // Any other reason fails at once.
                    if (ignoreUnknownFaces && it.reason == AuthenticationErrorReason.UnknownEmployee) {
                        transitionTo(State.VerificationCaptureInProgress(false))
                    } else {
                        transitionTo(FaceAuthenticatorImpl.State.VerificationCaptureFailure(it.reason, it.timestamp))
                    }
                }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
            }

            state<FaceAuthenticatorImpl.State.VerificationCaptureSuccess> {
                onEnter(FaceAuthenticatorImplMStateMachine1_12_1(this@FaceAuthenticatorImpl))
                on<Event.OnAcknowledgeCapture> {
                    // Acknowledging returns to Idle so the next verification or registration can
                    // begin.
                    transitionTo(FaceAuthenticatorImpl.State.Idle)
                }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
            }

            state<State.VerificationCaptureFailure> {
                onEnter(FaceAuthenticatorImplMStateMachine1_13_1(this@FaceAuthenticatorImpl))
                on<Event.OnAcknowledgeCapture> {
                    transitionTo(FaceAuthenticatorImpl.State.Idle)
                }
                on<Event.OnStop> {
                    transitionTo(State.Disabled)
                }
            }
        }

        // The model asset is memory-mapped from the app's assets; if loading fails, the
        // constructor throws.
        val mobileFaceNetModel =
            FileUtil.loadMappedFile(applicationContext, "mobile_face_net.tflite")
        mMobileFaceNetInterpreter = Interpreter(mobileFaceNetModel)

        // Forwards activity resume and pause from the app-wide bus into the machine for as long as
        // mScope lives.
        mScope.launch {
            eventBus.events.filter {
                it is AppEvent.ActivityLifecycleResume || it is AppEvent.ActivityLifecyclePause
            }.collect { event ->
                when (event) {
                    is AppEvent.ActivityLifecycleResume -> mStateMachine.transition(
                        Event.OnActivityLifecycleResume(
                            event.activity
                        )
                    )

                    is AppEvent.ActivityLifecyclePause -> mStateMachine.transition(
                        Event.OnActivityLifecyclePause(
                            event.activity
                        )
                    )

                    else -> Unit
                }
            }
        }

        // Verification started from the bus always passes ignoreUnknownFaces = true, so it gets
        // one retry on an unknown face; the event only takes effect in Idle.
        mScope.launch {
            eventBus.events.filter { it is AppEvent.VerifyEmployeeBegin }.collect {
                when (it) {
                    is AppEvent.VerifyEmployeeBegin -> {
                        mStateMachine.transition(Event.OnBeginVerifyCapture(ignoreUnknownFaces = true))
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Only reads the current grant; it never requests the permission, and reports the outcome by
     * firing an event instead of returning it.
     */
    private fun checkCameraPermissions(activity: Activity) {
        activity.checkSelfPermission(Manifest.permission.CAMERA).let { status ->
            if (status == PackageManager.PERMISSION_GRANTED) {
                mStateMachine.transition(Event.OnCameraPermissionCheckSuccess)

            } else {
                mStateMachine.transition(Event.OnCameraPermissionCheckFailure)
            }
        }
    }

    /**
     * Each read returns a read-only view of mState, so callers cannot push states into it.
     */
    override val state: StateFlow<AuthenticatorState>
        get() = mState.asStateFlow()

    /**
     * Frames that are null or not a Bitmap are dropped, as are frames arriving in any state other
     * than the two InProgress ones, so a caller can feed frames continuously.
     */
    override suspend fun processFrame(frame: Any?) {
        val bitmap = frame as? Bitmap ?: return

        when (mStateMachine.state) {
            is FaceAuthenticatorImpl.State.RegistrationCaptureInProgress -> {
                processRegistrationFrame(bitmap)
            }

            is FaceAuthenticatorImpl.State.VerificationCaptureInProgress -> {
                Timber.d("Processing verification frame")
                detectVerificationFrameFace(bitmap)
            }

            else -> {}
        }
    }

    /**
     * Processes a frame during the registration capture flow.
     * Detects a face, runs quality checks, and validates pose (forward, up, right, down, left).
     * Postpones capture if conditions aren't met.
     * Emits appropriate state transitions based on pose and completion progress.
     *
     * @param frame Bitmap captured from the camera.
     */
    private suspend fun processRegistrationFrame(frame: Bitmap) {
        // Returns if no registration was ever begun in Idle.
        val currentState = mRegistrationState ?: return
        // Throttle example: last capture at 10,000 ms and a frame at 10,300 gives 300 < 500, so
        // the frame is skipped. The first capture always passes because lastCaptureTime starts at
        // 0.
        val currentTime = System.currentTimeMillis()

        // Avoid capturing too frequently
        if (currentTime - currentState.lastCaptureTime < MIN_CAPTURE_TIME_MS) return

        // Rotation 0 treats the bitmap as upright; the Euler angles the pose checks use are
        // relative to that orientation.
        val image = InputImage.fromBitmap(frame, 0)
        // Bridges the detector's Task into a suspension; a detector failure is rethrown to the
        // caller of processFrame rather than caught here.
        val faces = suspendCancellableCoroutine<List<Face>> { continuation ->
            mRegistrationDetector.process(image)
                .addOnSuccessListener { continuation.resume(it) }
                .addOnFailureListener { continuation.resumeWithException(it) }
        }
        // Exactly one face is required, so a second person in view blocks registration.
        if (faces.size != 1) return // Skip if no face or multiple faces are detected

        val face = faces[0]
        val faceRect = face.boundingBox
        val faceBitmap: Bitmap = try {
            // The crop is clamped to the frame: with a 640-wide frame and a box at left 600 and
            // width 80, the width is capped at 40. Rectangles that createBitmap still rejects
            // throw, and the frame is skipped.
            Bitmap.createBitmap(
                frame,
                faceRect.left.coerceAtLeast(0),
                faceRect.top.coerceAtLeast(0),
                faceRect.width().coerceIn(0, frame.width - faceRect.left),
                faceRect.height().coerceIn(0, frame.height - faceRect.top)
            )
        } catch (e: Exception) {
            return // If cropping fails, skip this frame
        }

        // Perform quality checks (sharpness, eye visibility)
        if (!assessFaceQuality(faceBitmap, face)) return

        Timber.d("Face quality check passed")

        Timber.d("Generating embeddings")
        // The embedding is computed before the pose check, so every sharp, eyes-open frame runs
        // the model even when its pose is then rejected.
        val embedding = generateEmbedding(faceBitmap, mMobileFaceNetInterpreter)

        // Pose sequence: Forward -> Up -> Right -> Down -> Left
        if (currentState.faceForward == null) {
            // Each frame is tested only against the first empty slot: with forward and up filled,
            // only isFacingRight is checked, and a left-turned face is ignored until right and
            // down are captured.
            if (isFacingForward(face)) {
                // Setting lastCaptureTime here starts the 500 ms wait before the next pose can be
                // taken.
                mStateMachine.transition(
                    Event.OnRegistrationCaptureIncomplete(
                        currentState.copy(
                            faceForward = RegistrationTemplateEntry(
                                embedding,
                                ByteArrayUtils.floatArrayToByteArray(embedding),
                                bitmapToByteArray(faceBitmap)
                            ),
                            progress = 0.2f,
                            lastCaptureTime = currentTime
                        )
                    )
                )
            } else {
                Timber.d("Not facing forward")
            }
        } else if (currentState.faceUp == null) {
            if (isFacingUp(face)) {
                mStateMachine.transition(
                    Event.OnRegistrationCaptureIncomplete(
                        currentState.copy(
                            faceUp = RegistrationTemplateEntry(
                                embedding, ByteArrayUtils.floatArrayToByteArray(embedding), bitmapToByteArray(faceBitmap)
                            ),
                            progress = 0.4f,
                            lastCaptureTime = currentTime
                        )
                    )
                )
            } else {
                Timber.d("Not facing up")
            }
        } else if (currentState.faceRight == null) {
            if (isFacingRight(face)) {
                mStateMachine.transition(
                    Event.OnRegistrationCaptureIncomplete(
                        currentState.copy(
                            faceRight = RegistrationTemplateEntry(
                                embedding, ByteArrayUtils.floatArrayToByteArray(embedding), bitmapToByteArray(faceBitmap)
                            ),
                            progress = 0.6f,
                            lastCaptureTime = currentTime
                        )
                    )
                )
            } else {
                Timber.d("Not facing right")
            }
        } else if (currentState.faceDown == null) {
            if (isFacingDown(face)) {
                mStateMachine.transition(
                    Event.OnRegistrationCaptureIncomplete(
                        currentState.copy(
                            faceDown = RegistrationTemplateEntry(
                                embedding, ByteArrayUtils.floatArrayToByteArray(embedding), bitmapToByteArray(faceBitmap)
                            ),
                            progress = 0.8f,
                            lastCaptureTime = currentTime
                        )
                    )
                )
            } else {
                Timber.d("Not facing down")
            }
        } else if (currentState.faceLeft == null) {
            if (isFacingLeft(face)) {
                // The fifth pose fires the Complete event, which launches storage; this new state
                // is not written back to mRegistrationState.
                mStateMachine.transition(
                    Event.OnRegistrationCaptureComplete(
                        currentState.copy(
                            faceLeft = RegistrationTemplateEntry(
                                embedding, ByteArrayUtils.floatArrayToByteArray(embedding), bitmapToByteArray(faceBitmap)
                            ),
                            progress = 1f,
                            lastCaptureTime = currentTime
                        )
                    )
                )
            } else {
                Timber.d("Not facing left")
            }
        }
    }

    /**
     * Detects a face in a frame during the verification capture flow.
     * Ensures exactly one face is present before proceeding.
     * If valid, emits an event with the cropped face image for further processing.
     *
     * @param frame Bitmap captured from the camera.
     */
    private suspend fun detectVerificationFrameFace(frame: Bitmap) {
        // Same detection and crop as registration, but with the non-classifying detector and no
        // quality or pose checks.
        val image = InputImage.fromBitmap(frame, 0)
        val faces = suspendCancellableCoroutine<List<Face>> { continuation ->
            mVerificationDetector.process(image)
                .addOnSuccessListener { continuation.resume(it) }
                .addOnFailureListener { continuation.resumeWithException(it) }
        }
        if (faces.isEmpty()) return // Skip if no faces detected
        if (faces.size > 1) return  // Skip if more than one face detected

        val face = faces[0]
        val faceRect = face.boundingBox
        val faceBitmap: Bitmap = try {
            Bitmap.createBitmap(
                frame,
                faceRect.left.coerceAtLeast(0),
                faceRect.top.coerceAtLeast(0),
                faceRect.width().coerceIn(0, frame.width - faceRect.left),
                faceRect.height().coerceIn(0, frame.height - faceRect.top)
            )
        } catch (e: Exception) {
            return
        }

        // Only VerificationCaptureInProgress handles this event; it launches
        // processFaceVerification with this crop.
        mStateMachine.transition(Event.OnVerificationFrameFaceDetected(faceBitmap))
    }

    /**
     * Processes face verification by comparing input face embeddings with stored templates.
     * @param bitmap Captured face image.
     */
    private suspend fun processFaceVerification(bitmap: Bitmap) {

        // Runs on the Default dispatcher of mScope; only the repository calls switch to IO.
        val embedding = generateEmbedding(bitmap, mMobileFaceNetInterpreter)

        // Load stored face templates from DB
        val allTemplates = withContext(Dispatchers.IO) {
            // Each entry destructures into an employee id and that employee's packed embedding
            // bytes.
            employeeAuthRepository.getRawFaceTemplates()
        }

        // Compare input embedding against all stored templates
        var bestMatch: Pair<String, Float>? = null

        // Keeps the highest score across employees; with the strict comparison, a tie keeps the
        // employee met first.
        for ((employeeId, packedData) in allTemplates) {
            val similarity = getBestMatchFromPackedTemplateData(packedData, embedding)
            if (bestMatch == null || similarity > bestMatch.second) {
                bestMatch = employeeId to similarity
            }
        }

        // With no stored templates bestMatch stays null. A best score of 0.55 fails against 0.6,
        // while 0.72 goes on to the employee lookup.
        if (bestMatch == null || bestMatch.second < COSINE_SIMILARITY_THRESHOLD) {
            mStateMachine.transition(Event.OnVerificationFailure(AuthenticationErrorReason.UnknownEmployee, ZonedDateTime.now()))
        } else {
            // Employee ID matched, fetch employee
            val employeeId = bestMatch.first
            val employee = withContext(Dispatchers.IO) { employeeRepository.getEmployeeById(employeeId) }
            // A template whose employee can no longer be found is reported the same way as an
            // unmatched face.
            if (employee == null) {
                mStateMachine.transition(Event.OnVerificationFailure(AuthenticationErrorReason.UnknownEmployee, ZonedDateTime.now()))
            } else {
                mStateMachine.transition(Event.OnVerificationSuccess(employee, ZonedDateTime.now()))

            }
        }
    }

    /**
     * The non-null assertions in the packers hold on this path: it is only launched from
     * OnRegistrationCaptureComplete, whose state has faceLeft set and the other four slots filled
     * by earlier captures.
     */
    private suspend fun storeEmployeeFaceRegistrationData(registrationState: RegistrationState) {
        val rawImageData =  packRawImageData(registrationState)
        val packedFaceEmbeddings = packTemplateData(registrationState)

        try {
            withContext(Dispatchers.IO) {
                // Arguments follow AuthenticationTemplate's constructor order; the timestamp comes
                // from the current local date and time through utcZonedDateTimeFromLocal.
                employeeAuthRepository.upsertTemplate(
                        AuthenticationTemplate(
                            0L,
                            registrationState.employee.id,
                            AuthenticationTemplateType.Face,
                            packedFaceEmbeddings,
                            rawImageData,
                            null,
                            true,
                            LocalDate.now().utcZonedDateTimeFromLocal(LocalTime.now()),
                            false
                        )
                    )
            }
            // Fired only after upsertTemplate returns, so the success event means the write
            // completed.
            mStateMachine.transition(Event.OnEmployeeFaceRegistrationDataStoreSuccess)
        } catch (ce: CancellationException) {
            // Cancelled: neither success nor failure is reported
        } catch (e: Exception) {
            // Any other failure, including one raised by the packing steps, is logged and moves
            // the machine to RegistrationCaptureFailure.
            Timber.e("Failed to store template: ${e.message}")
            mStateMachine.transition(Event.OnEmployeeFaceRegistrationDataStoreFailure)
        }
    }

    /**
     * Only InitialState reacts, moving to Disabled; after that a lifecycle resume starts the
     * permission check.
     */
    override fun start() {
        mStateMachine.transition(
            FaceAuthenticatorImpl.Event.OnStart
        )
    }

    /**
     * Most active states go to Disabled, dropping any capture in progress; InitialState, Disabled
     * and Unsupported ignore it.
     */
    override fun stop() {
        mStateMachine.transition(
            FaceAuthenticatorImpl.Event.OnStop
        )
    }

    /**
     * Only acts in Idle; the employee seeds a new RegistrationState.
     */
    override fun beginRegisterCapture(employee: Employee) {
        mStateMachine.transition(
            FaceAuthenticatorImpl.Event.OnBeginRegisterCapture(
                employee
            )
        )
    }

    override fun beginVerifyCapture(ignoreUnknownFaces: Boolean) {
        mStateMachine.transition(FaceAuthenticatorImpl.Event.OnBeginVerifyCapture(ignoreUnknownFaces))
    }

    /**
     * During registration capture this leads to failure; while waiting for a verification face it
     * reports TimedOut.
     */
    override fun endCapture() {
        mStateMachine.transition(
            FaceAuthenticatorImpl.Event.OnEndCapture
        )
    }

    /**
     * Returns any of the four result states to Idle.
     */
    override fun acknowledgeCapture() {
        mStateMachine.transition(
            FaceAuthenticatorImpl.Event.OnAcknowledgeCapture
        )
    }

    companion object {
        /**
         * Minimum gap in milliseconds between two accepted registration poses.
         */
        private const val MIN_CAPTURE_TIME_MS = 500L
        /**
         * Side in pixels of the square model input; the input buffer takes 112 × 112 × 3 × 4 =
         * 150,528 bytes.
         */
        private const val INPUT_SIZE = 112
        private const val EMBEDDING_SIZE = 192  // MobileFaceNet embedding size
        /**
         * Both compared embeddings are normalised, so scores range from -1 to 1, and a face needs
         * a best score of at least 0.6.
         */
        private const val COSINE_SIMILARITY_THRESHOLD: Float = 0.6f

        /**
         * Checks if the detected face is sharp enough and has both eyes open.
         * Head rotation angles are only logged.
         */
        private fun assessFaceQuality(faceBitmap: Bitmap, face: Face): Boolean {
            // Check image sharpness using Laplacian variance
            val sharpnessScore = computeLaplacianVariance(faceBitmap)
            Timber.d("Sharpness: $sharpnessScore")
            // Variance threshold from computeLaplacianVariance; flat, blurred crops score lower
            // because neighbouring pixels differ less.
            if (sharpnessScore < 70) return false // Too blurry

            // Ensure eyes are open
            val leftEyeOpen = face.leftEyeOpenProbability ?: 0f
            // A missing probability becomes 0, so the face fails the eye check below.
            val rightEyeOpen = face.rightEyeOpenProbability ?: 0f
            Timber.d("LeftEyeOpen: $leftEyeOpen, RightEyeOpen: $rightEyeOpen")
            if (leftEyeOpen < 0.5 || rightEyeOpen < 0.5) return false

            // Log head rotation angles
            val headY = face.headEulerAngleY  // Rotation left/right
            val headZ = face.headEulerAngleZ  // Head tilt
            val headX = face.headEulerAngleX  // Head up/down

            Timber.d("HeadX: $headX, HeadY: $headY, HeadZ: $headZ")

            return true
        }

        /**
         * Checks if the user is directly facing forward.
         */
        private fun isFacingForward(face: Face): Boolean {
            // Example: X 10, Y -14, Z 3 counts as forward; Y of exactly 15 does not, because the
            // limits are strict.
            val yawLimit = 15f  // Max left/right rotation
            val rollLimit = 15f // Max head tilt
            val pitchLimit = 15f // Max looking up/down

            return abs(face.headEulerAngleX) < pitchLimit &&
                    abs(face.headEulerAngleY) < yawLimit &&
                    abs(face.headEulerAngleZ) < rollLimit
        }

        /**
         * Checks if the user is looking left.
         */
        private fun isFacingLeft(face: Face): Boolean {
            // Example: Y 20, X 5, Z -4 counts as left. A yaw between -15 and 15 matches neither
            // left nor right.
            val minYaw = 15f  // Looking left means positive Y rotation
            val rollLimit = 15f
            val pitchLimit = 15f

            return face.headEulerAngleY > minYaw &&
                    abs(face.headEulerAngleX) < pitchLimit &&
                    abs(face.headEulerAngleZ) < rollLimit
        }

        /**
         * Checks if the user is looking right.
         */
        private fun isFacingRight(face: Face): Boolean {
            // Mirror of isFacingLeft: yaw must be below -15 while pitch and roll stay inside ±15.
            val minYaw = -15f  // Looking right means negative Y rotation
            val rollLimit = 15f
            val pitchLimit = 15f

            return face.headEulerAngleY < minYaw &&
                    abs(face.headEulerAngleX) < pitchLimit &&
                    abs(face.headEulerAngleZ) < rollLimit
        }

        /**
         * Checks if the user is looking up.
         */
        private fun isFacingUp(face: Face): Boolean {
            // Pitch must exceed 15 while yaw and roll stay inside ±15, so a diagonal head turn
            // matches no pose.
            val pitchMin = 15f  // Looking up means positive X rotation
            val yawLimit = 15f
            val rollLimit = 15f

            return face.headEulerAngleX > pitchMin &&
                    abs(face.headEulerAngleY) < yawLimit &&
                    abs(face.headEulerAngleZ) < rollLimit
        }

        /**
         * Checks if the user is looking down.
         */
        private fun isFacingDown(face: Face): Boolean {
            // Pitch must be below -15, with the same yaw and roll limits as isFacingUp.
            val pitchMin = -15f  // Looking down means negative X rotation
            val yawLimit = 15f
            val rollLimit = 15f

            return face.headEulerAngleX < pitchMin &&
                    abs(face.headEulerAngleY) < yawLimit &&
                    abs(face.headEulerAngleZ) < rollLimit
        }

        /**
         * Computes the variance of the Laplacian operator to measure image sharpness.
         * Higher variance indicates a sharper image; blurry images have lower variance.
         *
         * @param bitmap Bitmap of the face image.
         * @return A sharpness score (lower = blurrier, higher = sharper).
         */
        private fun computeLaplacianVariance(bitmap: Bitmap): Double {
            // Works on a mutable ARGB_8888 copy so the grayscale drawing leaves the caller's
            // bitmap unchanged.
            val grayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            val paint = android.graphics.Paint()
            val colorMatrix = android.graphics.ColorMatrix()
            // Saturation 0 turns the colour filter into a grayscale conversion for the drawBitmap
            // call below.
            colorMatrix.setSaturation(0f) // Convert to grayscale
            paint.colorFilter = android.graphics.ColorMatrixColorFilter(colorMatrix)

            val canvas = android.graphics.Canvas(grayBitmap)
            canvas.drawBitmap(grayBitmap, 0f, 0f, paint)

            val width = grayBitmap.width
            val height = grayBitmap.height
            val pixels = IntArray(width * height)
            grayBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

            // Border pixels are never written, so they stay 0 and still count in the mean and
            // variance below.
            val laplacianValues = DoubleArray(width * height)

            // Apply Laplacian operator
            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    // Four-neighbour Laplacian: a centre of 100 with neighbours 100, 100, 100 and
                    // 120 gives -400 + 420 = 20; a flat area gives 0.
                    val value = (-4 * getGray(pixels[y * width + x]) +
                            getGray(pixels[y * width + (x - 1)]) +
                            getGray(pixels[y * width + (x + 1)]) +
                            getGray(pixels[(y - 1) * width + x]) +
                            getGray(pixels[(y + 1) * width + x]))
                    laplacianValues[y * width + x] = value.toDouble()
                }
            }

            // Calculate variance (sharpness metric)
            val mean = laplacianValues.average()
            var variance = 0.0
            for (value in laplacianValues) {
                variance += (value - mean) * (value - mean)
            }
            // Population variance, divided by the pixel count rather than count minus one.
            return variance / laplacianValues.size.toDouble()
        }

        /**
         * Averages the RGB channels of a pixel into a gray value.
         */
        private fun getGray(pixel: Int): Int {
            val r = android.graphics.Color.red(pixel)
            val g = android.graphics.Color.green(pixel)
            val b = android.graphics.Color.blue(pixel)
            // Integer division truncates: (10 + 11 + 11) / 3 = 10.
            return (r + g + b) / 3
        }

        /**
         * Generates a face embedding using MobileFaceNet.
         */
        private fun generateEmbedding(faceBitmap: Bitmap, interpreter: Interpreter): FloatArray {
            // Bilinear scaling to 112 × 112 ignores the crop's aspect ratio, so a non-square crop
            // is stretched.
            val resizedBitmap = Bitmap.createScaledBitmap(faceBitmap, INPUT_SIZE, INPUT_SIZE, true)
            val inputBuffer = preprocessImage(resizedBitmap)
            // Output shape [1][192] must match the model's output tensor, or run fails.
            val outputBuffer = Array(1) { FloatArray(EMBEDDING_SIZE) }  // Single output array

            interpreter.run(inputBuffer, outputBuffer)
            // Normalised in place before returning, so every stored and compared embedding has
            // unit length.
            return outputBuffer[0].also { normalize(it) }
        }

        /**
         * Preprocesses the bitmap image for MobileFaceNet.
         */
        private fun preprocessImage(bitmap: Bitmap): ByteBuffer {
            // A direct buffer in native byte order, filled with 112 × 112 pixels row by row as R,
            // G, B floats.
            val buffer = ByteBuffer.allocateDirect(1 * INPUT_SIZE * INPUT_SIZE * 3 * 4).apply {
                order(ByteOrder.nativeOrder())
            }
            val intValues = IntArray(INPUT_SIZE * INPUT_SIZE)
            bitmap.getPixels(intValues, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)

            for (pixel in intValues) {
                // Shifts and masks pull each 8-bit channel out of the ARGB int, then scale it to
                // 0..1; alpha is dropped.
                buffer.putFloat((pixel shr 16 and 0xFF) / 255.0f) // R
                buffer.putFloat((pixel shr 8 and 0xFF) / 255.0f)  // G
                buffer.putFloat((pixel and 0xFF) / 255.0f)        // B
            }
            return buffer
        }

        /**
         * Normalizes the embedding vector in place (L2 normalization).
         */
        private fun normalize(vector: FloatArray) {
            // Example: [3, 4] has norm 5 and becomes [0.6, 0.8].
            val norm = sqrt(vector.sumOf { (it * it).toDouble() }.toFloat())
            for (i in vector.indices) {
                vector[i] /= norm
            }
        }

        /**
         * Computes cosine similarity between two embeddings.
         */
        private fun calculateCosineSimilarity(vec1: FloatArray, vec2: FloatArray): Float {
            // Loops over vec1's indices, so vec2 must be at least as long; for unit vectors the
            // result equals the dot product, e.g. [0.6, 0.8] and [0.8, 0.6] give 0.96.
            var dotProduct = 0f
            var normA = 0f
            var normB = 0f
            for (i in vec1.indices) {
                dotProduct += vec1[i] * vec2[i]
                normA += vec1[i] * vec1[i]
                normB += vec2[i] * vec2[i]
            }
            return dotProduct / (sqrt(normA) * sqrt(normB))
        }

        private fun bitmapToByteArray(softwareBitmap: Bitmap): ByteArray {
            // JPEG at quality 100 from an ARGB_8888 copy; only the copy is recycled, and the input
            // bitmap stays usable.
            val bitmap = softwareBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            bitmap.recycle()
            return outputStream.toByteArray()
        }

        /**
         * Packed in the order forward, up, left, down, right, which differs from the capture
         * order; matching does not depend on this order because it takes the maximum over all
         * vectors.
         */
        private fun packRawImageData(registrationState: FaceAuthenticatorImpl.RegistrationState): ByteArray {
            return ByteArrayUtils.packByteArrays(
                arrayOf(
                    registrationState.faceForward!!.rawImageData,
                    registrationState.faceUp!!.rawImageData,
                    registrationState.faceLeft!!.rawImageData,
                    registrationState.faceDown!!.rawImageData,
                    registrationState.faceRight!!.rawImageData
                )
            )
        }

        /**
         * Uses the same pose order as packRawImageData, so index i in both packed arrays refers to
         * the same capture.
         */
        private fun packTemplateData(registrationState: FaceAuthenticatorImpl.RegistrationState): ByteArray {
            return ByteArrayUtils.packByteArrays(
                arrayOf(
                    registrationState.faceForward!!.templateData,
                    registrationState.faceUp!!.templateData,
                    registrationState.faceLeft!!.templateData,
                    registrationState.faceDown!!.templateData,
                    registrationState.faceRight!!.templateData
                )
            )
        }

        /**
         * Scores one employee by their closest pose: similarities 0.3, 0.65 and -0.1 give 0.65.
         * Because maxSim starts at 0, the result is never negative, and an empty pack scores 0.
         */
        private fun getBestMatchFromPackedTemplateData(
            packedTemplateData: ByteArray,
            targetEmbedding: FloatArray
        ): Float {
            val unpacked = ByteArrayUtils.unpackByteArrays(packedTemplateData)
                .map { it -> ByteArrayUtils.byteArrayToFloatArray(it) }

            var maxSim = 0f
            for (vector in unpacked) {
                val sim = calculateCosineSimilarity(targetEmbedding, vector)
                if (sim > maxSim) maxSim = sim
            }

            return maxSim
        }
    }
}
