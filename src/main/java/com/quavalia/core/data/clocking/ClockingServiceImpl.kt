/*
 * Runs clocking on a terminal: it keeps a current ClockingState and a
 * ClockingWorkflowConfiguration in atomic references, and background collectors started in init
 * feed them from settings, weighing states, team-total queries and NFC verification results. A
 * clocking attempt goes through processClockingAttempt: it checks the enabled flag, runs the
 * verification policies against the employee's last records, builds a Clock shaped by the current
 * mode, saves it on the IO dispatcher, then reports picker totals and the outcome and starts a
 * background sync. Face verification opens a FaceClipSession whose events go to a buffered
 * channel; an optional debug recorder notes each attempt's outcome. Changing the mode sets the
 * enabled flag and starts or stops weighing. State and service updates go out over rendezvous
 * channels, so every publishing call suspends until a consumer receives the value.
 */
package com.quavalia.core.data.clocking

import android.content.Context
import android.graphics.Bitmap
import com.quavalia.core.data.clocking.nfc.NfcAuthenticator
import com.quavalia.core.data.clocking.verify_policies.ClockVerificationPolicyExecutor
import com.quavalia.core.data.face.FaceClipSession
import com.quavalia.core.data.face.FaceModelPool
import com.quavalia.core.data.face.debug.FaceDebugRecorder
import com.quavalia.core.data.face.debug.FaceDebugRun
import com.quavalia.core.data.face.debug.FaceDebugSession
import com.quavalia.core.domain.combineWithFlatMapLatest
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.toSuccessfulClockStatus
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingService
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.debug.FaceDebugClock
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.util.Result
import com.quavalia.core.domain.weighing.WeighingService
import com.quavalia.core.domain.weighing.WeighingServiceState
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import timber.log.Timber

/**
 * Implements ClockingService over the injected repositories and services; only the application
 * context is kept, so the instance does not hold an Activity.
 */
class ClockingServiceImpl(
    context: Context,
    private val weighingService: WeighingService,
    private val settingRepository: SettingRepository,
    private val clockRepository: ClockRepository,
    private val nfcAuthenticator: NfcAuthenticator,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val verificationPolicyExecutor: ClockVerificationPolicyExecutor,
    private val flashSessionState: FlashSessionState,
    private val deviceToggles: DeviceToggleStore,
) : ClockingService {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed collector from cancelling the others, and the handler logs
     * any uncaught failure instead of letting it propagate.
     */
    private val mScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, t -> timber.log.Timber.e(t, "Coroutine failed") })
    /**
     * Written only through updateAndGet with copy, so concurrent writers each change just their
     * own fields; updateAndGet can rerun its lambda under contention, so these lambdas must stay
     * free of side effects.
     */
    private val mCurrentClockingState = AtomicReference(ClockingState())
    private val mWorkflowConfig = AtomicReference(ClockingWorkflowConfiguration())
    /**
     * Gate checked at the start of every clocking attempt and by beginFaceVerification; it starts
     * false and is set by updateClockMode, suspendClocking and, in Weighing mode, by the weighing
     * collector.
     */
    internal val mClockingEnabled = AtomicBoolean(false)

    // Active face clip session.
    private val faceSession = AtomicReference<FaceClipSession?>(null)

    // Records opt-in face debug runs.
    private val faceDebug = FaceDebugRecorder()

    // Face clip events for the terminal; buffered so that no clip is dropped.
    private val faceClipChannel = Channel<FaceClipEvent>(Channel.BUFFERED)

    /**
     * True only from a successful beginFaceVerification until endFaceVerification; while false,
     * frames are discarded and failed clips are not reported as unsuccessful clocks.
     */
    private val mIsPerformingFaceVerification = AtomicBoolean(false)

    /**
     * Authentication methods under which an NFC tag is accepted; isNfcAllowedForCurrentMode checks
     * the configured method against this list.
     */
    private val mNfcEnabledAuthenticationMethods = listOf(
        EmployeeAuthenticationMethod.Nfc,
        EmployeeAuthenticationMethod.NfcOrFace,
    )

    /**
     * RENDEZVOUS has no buffer, so each send below suspends its caller, including the setting and
     * totals collectors, until the consumer receives the state.
     */
    private val mClockingStateChannel = Channel<ClockingState>(Channel.RENDEZVOUS)
    override val clockingState: ReceiveChannel<ClockingState> get() = mClockingStateChannel

    /**
     * Same rendezvous behaviour as the clocking state channel: a clocking attempt waits at each
     * status send until the terminal takes it.
     */
    internal val mServiceStateChannel = Channel<ClockingServiceState>(Channel.RENDEZVOUS)
    override val serviceState: ReceiveChannel<ClockingServiceState> get() = mServiceStateChannel

    override val faceClipEvents: ReceiveChannel<FaceClipEvent> get() = faceClipChannel

    /**
     * Each monitor launches its own collectors in mScope and returns at once; they keep running
     * for as long as the scope is active.
     */
    init {
        monitorSettings()
        monitorTotals()
        monitorWeighingService()
        monitorNfcAuthenticator()

        // Warm the face models in the background.
        mScope.launch {
            try {
                FaceModelPool.warm(appContext)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; any other failure is only
                // logged and the models stay unwarmed.
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Face models unavailable")
            }
        }
    }

    /**
     * Each update method copies one field into the state, then publishes; the send reads the
     * reference again, so it may carry changes made concurrently after this update.
     */
    override suspend fun updateClockDirection(clockDirection: ClockDirection) {
        mCurrentClockingState.updateAndGet { state ->
            state.copy(clockDirection = clockDirection)
        }

        mClockingStateChannel.send(mCurrentClockingState.get())
    }

    override suspend fun updateClockQuantity(quantity: Double) {
        mCurrentClockingState.updateAndGet { state ->
            state.copy(pieceworkQuantity = quantity)
        }

        mClockingStateChannel.send(mCurrentClockingState.get())
    }

    override suspend fun updateLookup1(lookup: Lookup) {
        mCurrentClockingState.updateAndGet { state ->
            state.copy(lookup1 = lookup)
        }

        mClockingStateChannel.send(mCurrentClockingState.get())
    }

    override suspend fun updateLookup2(lookup: Lookup) {
        mCurrentClockingState.updateAndGet { state ->
            state.copy(lookup2 = lookup)
        }

        mClockingStateChannel.send(mCurrentClockingState.get())
    }

    override val currentState get() = mCurrentClockingState.get()

    /**
     * The state is updated and published before the enabled flag changes; switching to Weighing
     * leaves clocking disabled until the weighing collector sees a WeightReady.
     */
    override suspend fun updateClockMode(clockMode: ClockMode) {
        updateClockingStateForNewMode(clockMode)

        mClockingStateChannel.send(mCurrentClockingState.get())

        if (clockMode is ClockMode.Weighing) {
            mClockingEnabled.set(false)
            weighingService.startWeighing()
        } else {
            mClockingEnabled.set(true)
            weighingService.stopWeighing()
        }
    }

    override suspend fun resumeClocking() {
        // Reapplies the stored mode: the direction is kept, because the mode is unchanged, and the
        // enabled flag and the weighing service are set again for that mode.
        updateClockMode(mCurrentClockingState.get().clockMode)
    }

    override suspend fun suspendClocking() {
        // The mode is left as it is, so resumeClocking can restore the same workflow later.
        mClockingEnabled.set(false)
        weighingService.stopWeighing()
    }

    override fun setClockingContextLocked(locked: Boolean) {
        mWorkflowConfig.updateAndGet { config ->
            config.copy(locked = locked)
        }
    }

    override fun cancelWeighingAttempt() {
        weighingService.cancelWeighingAttempt()
    }

    /**
     * Any previous session is always closed first, so at most one session runs; when clocking is
     * disabled the method returns with the verification flag still false.
     */
    override fun beginFaceVerification() {
        Timber.d("Starting face verification")

        endFaceVerification()

        if (!mClockingEnabled.get()) {
            return
        }

        mIsPerformingFaceVerification.set(true)

        // Opt-in diagnostic run; null when disabled.
        var debug = openFaceDebug()
        // The debug run is opened on the recorder before the session starts, and the same debug
        // session is handed to the FaceClipSession.
        if (debug != null) faceDebug.open(debug)

        // FaceClipSession runs the clip pipeline; its callback forwards every event to the terminal.
        val session = FaceClipSession(
            appContext,
            employeeRepository,
            employeeAuthRepository,
            settingRepository,
            flashSessionState,
            deviceToggles,
            debug
        ) { event ->
            faceClipChannel.send(event)
            // A failed clip during an active verification is reported as an unsuccessful clock.
            if (event is FaceClipEvent.Failed && mIsPerformingFaceVerification.get()) {
                // The flag is read when the event arrives, so a failure after endFaceVerification
                // still reaches the terminal through faceClipChannel but is not reported as an
                // unsuccessful clock.
                mServiceStateChannel.send(
                    ClockingServiceState.UnsuccessfulClock(ClockVerificationResult.AuthenticatorFailure)
                )
            }
        }
        // The session is stored before it starts, so a concurrent endFaceVerification or
        // offerFaceFrame already sees it.
        faceSession.set(session)
        session.start(mScope)
    }

    // Frames that arrive without an active verification are recycled so bitmaps are not leaked.
    override fun offerFaceFrame(frame: Any) {
        val session = faceSession.get()
        // Both checks are needed: endFaceVerification clears the flag before it removes the
        // session, so frames arriving in between are recycled instead of offered; frames that are
        // not Bitmaps are simply dropped.
        if (session != null && mIsPerformingFaceVerification.get()) {
            session.offer(frame)
        } else if (frame is Bitmap && !frame.isRecycled) {
            frame.recycle()
        }
    }

    override fun endFaceVerification() {
        Timber.d("Ending face verification")

        // Cleared before the session is closed, so frames and failure reports stop being routed
        // before the pipeline shuts down.
        mIsPerformingFaceVerification.set(false)

        // getAndSet(null) gives the session to exactly one caller, so repeated end calls close it
        // only once; with no session, the spoof lock passed on is false.
        val session = faceSession.getAndSet(null)
        session?.close()

        endFaceDebugDialog(session?.isSpoofLocked() == true)
    }

    // Opens a debug session in the cache dir when enabled; any failure just disables it.
    private fun openFaceDebug(): FaceDebugSession? {
        return try {
            // Reads a boolean preference that defaults to false, so debug files are written only
            // when the preference has been set to true.
            if (!appContext.getSharedPreferences("com.quavalia.remoteclocking", Context.MODE_PRIVATE)
                    .getBoolean("create_biometric_debug_files", false)
            ) null else FaceDebugSession.open(appContext.cacheDir)
        } catch (e: Exception) {
            Timber.w("Face debug open failed: %s", e.javaClass.simpleName)
            null
        }
    }

    private fun endFaceDebugDialog(spoofLocked: Boolean) {
        try {
            // Debug failures are logged by exception class only and are not rethrown, so closing
            // the dialog cannot fail because of diagnostics.
            faceDebug.dialogClosed(spoofLocked)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w("Face debug finish failed: %s", e.javaClass.simpleName)
        }
    }

    // Outcome label of a verification result for the face debug notes.
    private fun debugOutcome(verificationResult: ClockVerificationResult): String =
        when (verificationResult) {
            // Each variant maps to its own name; the when is an expression with no else, so a new
            // result variant will not compile until it gets a branch here.
            ClockVerificationResult.EmployeeNotAllowed -> "EmployeeNotAllowed"
            ClockVerificationResult.EmployeeNotActive -> "EmployeeNotActive"
            ClockVerificationResult.EmployeeAlreadyClockedIn -> "EmployeeAlreadyClockedIn"
            ClockVerificationResult.EmployeeAlreadyClockedOut -> "EmployeeAlreadyClockedOut"
            ClockVerificationResult.EmployeeNotClockedIn -> "EmployeeNotClockedIn"
            ClockVerificationResult.TimePenalty -> "TimePenalty"
            ClockVerificationResult.FailedToSaveVerificationResult -> "FailedToSaveVerificationResult"
            ClockVerificationResult.UnknownEmployee -> "UnknownEmployee"
            ClockVerificationResult.Allowed -> "Allowed"
            ClockVerificationResult.AuthenticatorFailure -> "AuthenticatorFailure"
            ClockVerificationResult.InvalidTag -> "InvalidTag"
            ClockVerificationResult.CaptureFailure -> "CaptureFailure"
        }

    private fun noteFaceDebugClock(
        run: FaceDebugRun?,
        employee: Employee,
        outcome: String,
        recordId: Long?,
    ) {
        // Swallows any non-cancellation failure, so recording a debug note can never abort or
        // change the outcome of a clocking attempt.
        try {
            faceDebug.note(
                run,
                FaceDebugClock(
                    employeeNumber = employee.employeeNumber,
                    employeeId = employee.id,
                    outcome = outcome,
                    recordId = recordId,
                )
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w("Face debug clock note failed: %s", e.javaClass.simpleName)
        }
    }

    // Clock an already-identified employee.
    override suspend fun clockIdentifiedEmployee(employee: Employee, timestamp: ZonedDateTime) = processClockingAttempt(employee, timestamp)

    // Mirrors the relevant settings into the workflow configuration and clocking state.
    private fun monitorSettings() {
        // Each setting is collected in its own coroutine; flowOn moves the repository reads to IO,
        // and distinctUntilChanged skips repeated values, so the configuration is copied only on a
        // real change.
        mScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.EnforceAccessControl)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect { value ->
                    Timber.d("Enforce access control: $value")

                    mWorkflowConfig.updateAndGet { config ->
                        config.copy(enforceAccessControl = value)
                    }
                }
        }
        mScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.AttendanceStateResetInterval)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect { value ->
                    Timber.d("Attendance state reset interval: $value")

                    mWorkflowConfig.updateAndGet { config ->
                        config.copy(attendanceStateResetInterval = value)
                    }
                }
        }
        mScope.launch {
            settingRepository.getDoubleSettingAsFlow(SettingId.PieceworkQuantity)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect { value ->
                    Timber.d("Piecework quantity: $value")

                    // Unlike the other settings, this one is written into the clocking state and
                    // published, so a change to the setting overwrites a quantity set through
                    // updateClockQuantity.
                    mCurrentClockingState.updateAndGet { state ->
                        state.copy(pieceworkQuantity = value)
                    }

                    mClockingStateChannel.send(mCurrentClockingState.get())
                }
        }
        mScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.IdentificationMethodsTime)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect { value ->
                    Timber.d("Time identification method: ${value.toEmployeeAuthenticationMethod()}")

                    // The stored int is converted with toEmployeeAuthenticationMethod;
                    // isNfcAllowedForCurrentMode reads the result for TimeAttendance and
                    // JobCosting.
                    mWorkflowConfig.updateAndGet { config ->
                        config.copy(timeAuthenticationMethod = value.toEmployeeAuthenticationMethod())
                    }
                }
        }
        mScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.IdentificationMethodsUnits)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect { value ->
                    Timber.d("Unit identification method: ${value.toEmployeeAuthenticationMethod()}")

                    // The unit method governs NFC in Piecework and Weighing modes.
                    mWorkflowConfig.updateAndGet { config ->
                        config.copy(unitAuthenticationMethod = value.toEmployeeAuthenticationMethod())
                    }
                }
        }
    }

    private fun monitorWeighingService() {
        mScope.launch {
            weighingService.weighingState.receiveAsFlow().collect { weighingState ->
                mCurrentClockingState.updateAndGet { state ->
                    when (weighingState) {
                        is WeighingServiceState.WeightNotReady -> {
                            // The not-ready and ready states expose their capped value under
                            // different property names, so the quantity follows the scale while it
                            // settles.
                            state.copy(weighingQuantity = weighingState.state.cappedNet)
                        }

                        is WeighingServiceState.WeightReady -> {
                            state.copy(weighingQuantity = weighingState.state.cappedNetWeight)
                        }

                        // Idle zeroes the quantity, so a later Weighing clock never stores a stale
                        // weight.
                        WeighingServiceState.Idle -> {
                            state.copy(weighingQuantity = 0.0)
                        }

                        // Monitoring readings come through the monitoring flow, not this channel.
                        is WeighingServiceState.MonitoringWeight -> state
                    }
                }

                // The state is published before the enabled flag changes, so the consumer can
                // receive the new quantity while clocking is still disabled.
                mClockingStateChannel.send(mCurrentClockingState.get())

                // While weighing, identification clocks only a ready weight: it is enabled when a
                // weight is ready and disabled again while the scale weighs (updateClockMode).
                if (mCurrentClockingState.get().clockMode is ClockMode.Weighing) {
                    // Example in Weighing mode: WeightNotReady or Idle sets the flag to false and
                    // WeightReady sets it to true; in the other modes the flag is left untouched.
                    mClockingEnabled.set(weighingState is WeighingServiceState.WeightReady)
                }

                // Emit weighing operation state
                when (weighingState) {
                    WeighingServiceState.Idle -> {
                        mServiceStateChannel.send(ClockingServiceState.Idle)
                    }

                    // A reading is ready only once the scale reports it stable; until then the
                    // weighing is reported as still running.
                    is WeighingServiceState.WeightReady -> {
                        // Carries the reading, so the terminal can show the weight that a clock
                        // made now would store.
                        mServiceStateChannel.send(ClockingServiceState.WeightReady(weighingState.state))
                    }

                    is WeighingServiceState.WeightNotReady -> {
                        mServiceStateChannel.send(ClockingServiceState.Weighing(weighingState.state))
                    }

                    is WeighingServiceState.MonitoringWeight -> {}
                }
            }
        }
    }

    /**
     * Reset point and multi-device flag are written into the workflow configuration for the
     * picker-total queries; each team-total stream is rebuilt from the latest pair of values.
     */
    private fun monitorTotals() {
        // Team totals are re-queried whenever the reset point or the multi-device flag changes.
        val resetPointFlow = settingRepository.getStringSettingAsFlow(SettingId.PieceworkResetPoint)
            .let { raw -> TotalsMapFlow(raw) }

        // resetPointFlow is collected by three separate launchIn calls: this one and the two total
        // streams below.
        resetPointFlow
            .flowOn(Dispatchers.IO)
            .onEach { resetPoint ->
                mWorkflowConfig.updateAndGet { config ->
                    config.copy(pieceworkResetPoint = resetPoint)
                }
            }
            .launchIn(mScope)

        // This flow has no flowOn or distinctUntilChanged, so every emission copies the
        // configuration again.
        val multiDeviceTotalsFlow = settingRepository.getBooleanSettingAsFlow(SettingId.UseMultiDeviceTotals)

        multiDeviceTotalsFlow
            .onEach { useMultiDeviceTotals ->
                mWorkflowConfig.updateAndGet { config ->
                    config.copy(useMultiDeviceTotals = useMultiDeviceTotals)
                }
            }
            .launchIn(mScope)

        // Unit totals
        resetPointFlow.combineWithFlatMapLatest(
            multiDeviceTotalsFlow,
        ) { resetPoint, useMultiDeviceTotals ->
            clockRepository.getUnitTeamTotalSince(resetPoint, useMultiDeviceTotals)
                .onEach { unitTotal ->
                    mCurrentClockingState.updateAndGet { state ->
                        state.copy(
                            unitTeamTotal = unitTotal,
                        )
                    }

                    // Unit totals have no distinctUntilChanged, so an unchanged total is published
                    // again, unlike the weight totals below.
                    mClockingStateChannel.send(mCurrentClockingState.get())
                }
        }.launchIn(mScope)

        // Weight totals
        resetPointFlow.combineWithFlatMapLatest(
            multiDeviceTotalsFlow,
        ) { resetPoint, useMultiDeviceTotals ->
            clockRepository.getWeightTeamTotalSince(resetPoint, useMultiDeviceTotals)
                .distinctUntilChanged()
                .onEach { totalWeight ->
                    mCurrentClockingState.updateAndGet { state ->
                        state.copy(
                            weightTeamTotal = totalWeight,
                        )
                    }

                    mClockingStateChannel.send(mCurrentClockingState.get())
                }
        }.launchIn(mScope)
    }

    private fun monitorNfcAuthenticator() {
        mScope.launch {
            // The collector is given this service, so each NFC verification result is handled with
            // access to its state and clocking entry points.
            nfcAuthenticator.verificationResult.receiveAsFlow().collect(NfcAuthenticatorCollector(this@ClockingServiceImpl))
        }
    }

    /**
     * Example: in TimeAttendance with In, switching to Piecework saves In as
     * lastAttendanceDirection and sets Mark; switching back to TimeAttendance restores In.
     */
    private fun updateClockingStateForNewMode(mode: ClockMode) {
        val clockingState = mCurrentClockingState.get()

        // Remember the last direction for attendance
        if (clockingState.clockMode is ClockMode.TimeAttendance && mode !is ClockMode.TimeAttendance) {
            // The configuration is written before the state update below, because that update
            // reads the saved direction.
            mWorkflowConfig.updateAndGet { config ->
                config.copy(lastAttendanceDirection = clockingState.clockDirection)
            }
        }

        // Remember the last direction for job costing
        if (clockingState.clockMode is ClockMode.JobCosting && mode !is ClockMode.JobCosting) {
            mWorkflowConfig.updateAndGet { config ->
                config.copy(lastJobCostingDirection = clockingState.clockDirection)
            }
        }

        mCurrentClockingState.updateAndGet { state ->
            val direction = if (mode == ClockMode.TimeAttendance) {
                // Reapplying the current mode keeps the direction the operator selected; only a
                // real switch restores the saved one.
                if (state.clockMode != mode) {
                    // If we switch back to time attendance directions, we take the last used one
                    mWorkflowConfig.get().lastAttendanceDirection
                } else {
                    state.clockDirection
                }
            } else if (mode == ClockMode.JobCosting) {
                if (state.clockMode != mode) {
                    // If we switch back to job costing, we take the last used one
                    mWorkflowConfig.get().lastJobCostingDirection
                } else {
                    state.clockDirection
                }
            } else {
                // Piecework and Weighing always clock with Mark.
                ClockDirection.Mark
            }

            state.copy(clockMode = mode, clockDirection = direction)
        }
    }

    internal suspend fun processClockingAttempt(employee: Employee, timestamp: ZonedDateTime) {
        // The debug run is always finished in finally, even on cancellation or failure.
        val debugRun = faceDebug.clockStarted()
        try {
            processClockingAttemptOrThrow(employee, timestamp, debugRun)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            noteFaceDebugClock(debugRun, employee, "authenticator_failure", null)
            Timber.e(e, "Clocking attempt failed")
            mServiceStateChannel.send(
                ClockingServiceState.UnsuccessfulClock(ClockVerificationResult.AuthenticatorFailure)
            )
        } finally {
            faceDebug.clockFinished(debugRun)
        }
    }

    private suspend fun processClockingAttemptOrThrow(
        employee: Employee,
        timestamp: ZonedDateTime,
        debugRun: FaceDebugRun?,
    ) {
        // Ignore attempts while clocking is disabled
        if (!mClockingEnabled.get()) {
            // A disabled attempt returns without sending any service state; only the debug note
            // records it.
            noteFaceDebugClock(debugRun, employee, "clocking_disabled", null)
            return
        }

        Timber.d("Processing clocking attempt for employee ${employee.id}")

        // Configuration and state are read once, so the record, direction and totals use one
        // consistent snapshot even if settings change during the attempt.
        val workflowConfig = mWorkflowConfig.get()
        val clockingState = mCurrentClockingState.get()

        // Sent before the policy check, and the attempt suspends here until the terminal receives
        // it.
        mServiceStateChannel.send(ClockingServiceState.ProcessingClockingAttempt)

        // --- Domain business rules: Block employees who are not allowed to clock ---
        val employeeClockState = getEmployeeClockState(employee.id)
        // The policies get the employee, the attempt time, the state snapshot and the last-record
        // summary; anything other than Allowed ends the attempt with that result.
        val verificationResult = verificationPolicyExecutor.execute(
            employee,
            timestamp,
            clockingState,
            employeeClockState
        )
        if (verificationResult != ClockVerificationResult.Allowed) {
            noteFaceDebugClock(debugRun, employee, debugOutcome(verificationResult), null)
            Timber.d("Clock policy violation: $verificationResult")
            mServiceStateChannel.send(ClockingServiceState.UnsuccessfulClock(verificationResult))
            return
        }

        val newClockRecord = when (clockingState.clockMode) {
            // Only the two time-bound modes compute a direction; the when has no else, so a new
            // mode must add its own record shape here.
            ClockMode.JobCosting -> {
                Clock(
                    employeeId = employee.id,
                    timeId = employee.timeId,
                    timestamp = timestamp,
                    mode = ClockMode.JobCosting,
                    direction = calculateNewClockDirection(timestamp, workflowConfig, clockingState, employeeClockState),
                    lookup1 = clockingState.lookup1.code,
                    lookup2 = clockingState.lookup2.code,
                )
            }

            ClockMode.TimeAttendance -> {
                Clock(
                    employeeId = employee.id,
                    timeId = employee.timeId,
                    timestamp = timestamp,
                    mode = ClockMode.TimeAttendance,
                    direction = calculateNewClockDirection(timestamp, workflowConfig, clockingState, employeeClockState),
                )
            }

            ClockMode.Piecework -> {
                Clock(
                    employeeId = employee.id,
                    timeId = employee.timeId,
                    timestamp = timestamp,
                    mode = ClockMode.Piecework,
                    direction = ClockDirection.Mark,
                    lookup1 = clockingState.lookup1.code,
                    lookup2 = clockingState.lookup2.code,
                    quantity = clockingState.pieceworkQuantity,
                )
            }

            ClockMode.Weighing -> {
                // Weighing stores the captured weighing quantity; because Idle resets it to zero,
                // a clock after an idle scale saves 0.0.
                Clock(
                    employeeId = employee.id,
                    timeId = employee.timeId,
                    timestamp = timestamp,
                    mode = ClockMode.Weighing,
                    direction = ClockDirection.Mark,
                    lookup1 = clockingState.lookup1.code,
                    lookup2 = clockingState.lookup2.code,
                    quantity = clockingState.weighingQuantity,
                )
            }
        }

        // --- Data layer: Store record ---
        val recordId = when (val result = withContext(Dispatchers.IO) { clockRepository.upsertClock(newClockRecord) }) {
            is Result.Error -> {
                // A failed save returns before totals, the success report and sync, so no sync is
                // started for an unsaved record.
                noteFaceDebugClock(debugRun, employee, "save_failed", null)
                Timber.d("Failed to store record")

                mServiceStateChannel.send(ClockingServiceState.UnsuccessfulClock(ClockVerificationResult.FailedToSaveVerificationResult))

                return
            }

            is Result.Success<Long> -> {
                // The saved record id is reused for the success report, the debug note and the
                // background sync.
                result.data
            }
        }

        // Picker totals are queried for this employee with the reset point and multi-device flag
        // from the snapshot; the other modes report 0.0.
        val newPickerTotal: Double = when (clockingState.clockMode) {
            ClockMode.Piecework -> withContext(Dispatchers.IO) { clockRepository.getUnitPickerTotalSince(employee.id, workflowConfig.pieceworkResetPoint, workflowConfig.useMultiDeviceTotals) }
            ClockMode.Weighing -> withContext(Dispatchers.IO) { clockRepository.getWeightPickerTotalSince(employee.id, workflowConfig.pieceworkResetPoint, workflowConfig.useMultiDeviceTotals) }
            else -> 0.0
        }

        val successfulClock = ClockingServiceState.SuccessfulClock(
            recordId,
            employee.id,
            employee.employeeNumber,
            employee.firstName,
            employee.lastName,
            clockingState.clockMode.toSuccessfulClockStatus(newClockRecord.direction, newPickerTotal)
        )
        noteFaceDebugClock(debugRun, employee, "saved", recordId)
        Timber.d("Successful clock: $successfulClock")

        // The success is sent before the picker total in the state is updated, so the terminal may
        // see the outcome first.
        mServiceStateChannel.send(successfulClock)

        // Only the total matching the mode is replaced; the other picker total keeps its previous
        // value.
        if (clockingState.clockMode == ClockMode.Piecework) {
            mCurrentClockingState.updateAndGet { state ->
                state.copy(unitPickerTotal = newPickerTotal)
            }

            mClockingStateChannel.send(mCurrentClockingState.get())
        } else if (clockingState.clockMode == ClockMode.Weighing) {
            mCurrentClockingState.updateAndGet { state ->
                state.copy(weightPickerTotal = newPickerTotal)
            }

            mClockingStateChannel.send(mCurrentClockingState.get())
        }

        // --- Sync: Background sync ---
        clockRepository.syncRecordInBackground(recordId)
    }

    /**
     * Example: with a 12-hour interval the window is 12*60*60*1000 = 43,200,000 ms; an attempt 13
     * hours after the last attendance clock gives In, and one 2 hours after an In gives Out.
     */
    private fun calculateNewClockDirection(clockAttemptTimestamp: ZonedDateTime, workflowConfig: ClockingWorkflowConfiguration, clockingState: ClockingState, employeeClockState: EmployeeClockState): ClockDirection {
        // With access control enforced, the selected direction is used as is
        if (workflowConfig.enforceAccessControl) {
            // Under access control the operator's choice is kept even if it is Mark.
            return clockingState.clockDirection
        }

        // We arrived here because the work flow expects a clock mode which requires a clock direction IN or OUT.

        // If the operator selected a mark only clock, we should return that direction
        if (clockingState.clockDirection == ClockDirection.Mark) {
            return ClockDirection.Mark
        }

        // If the last attendance record of the employee is older than x hours, then the state is reset to IN
        val enforceResetTimestamp = employeeClockState.lastAttendanceTimestamp + (workflowConfig.attendanceStateResetInterval * 60 * 60 * 1_000)
        // An employee with no attendance record has a last timestamp of 0, so a current attempt is
        // past the window and clocks In.
        if (clockAttemptTimestamp.toEpochMillisTimestamp() > enforceResetTimestamp) {
            return ClockDirection.In
        }

        // Otherwise we toggle the clock direction
        return when (employeeClockState.lastClockAttendanceDirection) {
            // Out and Mark both lead to In; only a previous In toggles to Out.
            ClockDirection.In -> ClockDirection.Out
            else -> ClockDirection.In
        }
    }

    /**
     * Both lookups run on IO; with no records, timestamps default to 0 and the last attendance
     * direction to Out, so the first clock resolves to In.
     */
    private suspend fun getEmployeeClockState(employeeId: String): EmployeeClockState = withContext(Dispatchers.IO) {
        val lastAttendanceRecord = clockRepository.getLastAttendanceRecord(employeeId)
        val lastRecord = clockRepository.getLastClockRecord(employeeId)

        EmployeeClockState(
            employeeId = employeeId,
            lastClockId = lastRecord?.id,
            lastClockMode = lastRecord?.mode,
            lastClockTimestamp = lastRecord?.timestamp?.let { it.toEpochMillisTimestamp() } ?: 0L,
            lastAttendanceTimestamp = lastAttendanceRecord?.timestamp?.let { it.toEpochMillisTimestamp() } ?: 0L,
            lastClockAttendanceDirection = lastAttendanceRecord?.direction ?: ClockDirection.Out,
        )
    }

    /**
     * Example: in JobCosting with timeAuthenticationMethod NfcOrFace this returns true, while in
     * Weighing the unit method decides instead.
     */
    fun isNfcAllowedForCurrentMode(): Boolean {
        val workflowConfig = mWorkflowConfig.get()
        val clockingState = mCurrentClockingState.get()

        val isTimeboundMode = clockingState.clockMode == ClockMode.TimeAttendance || clockingState.clockMode == ClockMode.JobCosting

        return if (isTimeboundMode) {
            mNfcEnabledAuthenticationMethods.contains(workflowConfig.timeAuthenticationMethod)
        } else {
            mNfcEnabledAuthenticationMethods.contains(workflowConfig.unitAuthenticationMethod)
        }
    }

}
