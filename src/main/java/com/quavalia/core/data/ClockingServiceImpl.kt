/*
 * Runs a terminal's clocking workflow as a state machine driven by authentication results, weight
 * readings and calls from the UI. Coroutines started at construction copy settings into a workflow
 * configuration and repository totals into a shared clocking state. Authentication and weighing
 * service states are turned into machine events. When an attempt is accepted, the current
 * configuration and clocking state are frozen in a snapshot and processed on a coroutine: employee
 * checks, direction calculation, timing and access-control checks, saving through
 * clockRecordSaver, then status, totals and a background sync. The outcome comes back as an event
 * that moves the machine to a success or failure state, from which clocking is resumed or
 * suspended.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.combineWithFlatMapLatest
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.authenticator.AuthenticationErrorReason
import com.quavalia.core.domain.authenticator.AuthenticationService
import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import com.quavalia.core.domain.authenticator.AuthenticatorType
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingService
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.ClockingState
import com.quavalia.core.domain.clock.SuccessfulClockStatus
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.util.Result
import com.quavalia.core.domain.weighing.WeighingService
import com.quavalia.core.domain.weighing.WeighingServiceState
import com.quavalia.core.domain.weighing.WeightReadyState
import com.tinder.StateMachine

import java.time.ZonedDateTime

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * Implements ClockingService with all mutable data held in three MutableStateFlows and the state
 * machine. Every change of workflow phase goes through mStateMachine.transition, whether it comes
 * from a collector, the processing coroutine or a public method.
 */
internal class ClockingServiceImpl(
    private val authenticationService: AuthenticationService,
    private val weighingService: WeighingService,
    private val settingRepository: SettingRepository,
    private val clockRepository: ClockRepository
) : ClockingService {
    /**
     * Runs the long-lived collectors and the processing coroutines on the Default dispatcher. The
     * SupervisorJob keeps one failing child from cancelling its siblings, so an exception in one
     * settings collector leaves the others running.
     */
    private val mScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Coarse service state exposed through state. It is internal rather than private, so other
     * code in the module can write it, and the processing state's enter action sets it to
     * ProcessingClockingAttempt.
     */
    internal val mServiceState = MutableStateFlow<ClockingServiceState>(ClockingServiceState.Idle)

    /**
     * Live inputs for the next attempt (mode, direction, lookups, quantity) plus the running
     * totals. It is written by the settings and totals collectors, the public update methods and
     * the transitions, and is copied into a snapshot when an attempt begins.
     */
    private val mClockingState = MutableStateFlow(ClockingState())

    /**
     * Rules derived from settings, which keep the ClockingWorkflowConfiguration defaults until
     * each setting flow emits its first value.
     */
    private val mWorkflowConfiguration = MutableStateFlow(ClockingWorkflowConfiguration())

    /**
     * With Tinder's StateMachine, an event that has no on<> handler in the current state leaves
     * the state unchanged. That is how authentication or weight events that arrive outside the
     * states expecting them are ignored.
     */
    private val mStateMachine = StateMachine.create<State, Event, SideEffect> {
        initialState(State.Idle)

        // Idle still processes an authentication result directly. Authentication failures,
        // processing notices and weight readings have no handler here and are dropped.
        state<State.Idle> {
            onEnter(IdleEnterAction(this@ClockingServiceImpl))
            on<Event.OnAuthenticationSuccess> {
                // The snapshot copies the configuration and clocking state as they are at this
                // moment, so settings or UI updates that arrive while the attempt is processed
                // only affect the next attempt.
                transitionTo(
                    State.ProcessingClockingAttempt(
                        snapshot = ClockingAttemptSnapshot(
                            workflowConfiguration = mWorkflowConfiguration.value,
                            clockingState = mClockingState.value,
                            timestamp = it.timestamp,
                            employee = it.employee,
                            authenticatorType = it.authenticatorType
                        )
                    )
                )
            }

            on<Event.OnResumeClocking> { event ->
                mClockingState.update {
                    // The mode is stored before the transition so that the snapshot taken by a
                    // later success event sees it.
                    it.copy(
                        clockMode = event.mode
                    )
                }

                // Weighing mode waits for a weight reading first, and every other mode waits for
                // an authentication.
                transitionTo(
                    if (event.mode == ClockMode.Weighing) State.AwaitingWeightReady else State.AwaitingAuthenticationResult
                )
            }
        }

        state<State.AwaitingAuthenticationResult> {
            onEnter(AwaitingAuthenticationEnterAction(this@ClockingServiceImpl))
            on<Event.OnAuthenticationSuccess> {
                transitionTo(
                    State.ProcessingClockingAttempt(
                        snapshot = ClockingAttemptSnapshot(
                            workflowConfiguration = mWorkflowConfiguration.value,
                            clockingState = mClockingState.value,
                            timestamp = it.timestamp,
                            employee = it.employee,
                            authenticatorType = it.authenticatorType
                        )
                    )
                )
            }

            on<Event.OnSuspendClocking> {
                // Suspending from here resets only the mode. Unlike suspending after a success or
                // failure, the clock direction is left as it is.
                mClockingState.update { it.copy(clockMode = ClockMode.TimeAttendance) }

                transitionTo(State.Idle)
            }

            on<Event.OnAuthenticationFailure> {
                // The when is used as an expression, so it must cover every
                // AuthenticationErrorReason; a new reason will not compile until it is mapped to a
                // ClockVerificationResult.
                transitionTo(
                    State.ClockFailure(
                        result = when (it.reason) {
                            AuthenticationErrorReason.BadAccessCard -> ClockVerificationResult.BadAccessCard
                            AuthenticationErrorReason.UnknownAccessCard -> ClockVerificationResult.UnknownAccessCard
                            AuthenticationErrorReason.Timeout -> ClockVerificationResult.AuthenticationTimedOut
                            AuthenticationErrorReason.NoServiceConnection -> ClockVerificationResult.NoAuthenticationServiceConnection
                            AuthenticationErrorReason.Unspecified -> ClockVerificationResult.UnspecifiedAuthenticationError
                        }
                    )
                )
            }

            on<Event.OnAuthenticationProcessing> {
                // AuthenticatorProcessing has no enter action and waits for a success, a failure
                // or a suspension.
                transitionTo(State.AuthenticatorProcessing)
            }
        }

        state<State.AwaitingWeightReady> {
            onEnter(AwaitingWeightReadyEnterAction(this@ClockingServiceImpl))
            on<Event.OnCancelWeighingAttempt> {
                // Cancelling and suspending a weighing attempt both fall back to
                // time-and-attendance mode in Idle.
                mClockingState.update { it.copy(clockMode = ClockMode.TimeAttendance) }

                transitionTo(State.Idle)
            }

            on<Event.OnSuspendClocking> {
                mClockingState.update { it.copy(clockMode = ClockMode.TimeAttendance) }

                transitionTo(State.Idle)
            }

            on<Event.OnWeightReady> {
                // Employee, timestamp and authenticator come from the weight reading instead of an
                // authentication event. The reading's weight goes into readyWeight, which the
                // Weighing branch records as the quantity.
                transitionTo(
                    State.ProcessingClockingAttempt(
                        snapshot = ClockingAttemptSnapshot(
                            workflowConfiguration = mWorkflowConfiguration.value,
                            clockingState = mClockingState.value.copy(readyWeight = it.state.weightValue),
                            timestamp = it.state.timestamp,
                            employee = it.state.employee,
                            authenticatorType = it.state.authenticatorType
                        )
                    )
                )
            }
        }

        state<State.AuthenticatorProcessing> {
            on<Event.OnAuthenticationSuccess> {
                transitionTo(
                    State.ProcessingClockingAttempt(
                        snapshot = ClockingAttemptSnapshot(
                            workflowConfiguration = mWorkflowConfiguration.value,
                            clockingState = mClockingState.value,
                            timestamp = it.timestamp,
                            employee = it.employee,
                            authenticatorType = it.authenticatorType
                        )
                    )
                )
            }

            on<Event.OnSuspendClocking> {
                mClockingState.update { it.copy(clockMode = ClockMode.TimeAttendance) }

                transitionTo(State.Idle)
            }

            on<Event.OnAuthenticationFailure> {
                // Same reason-to-result mapping as in AwaitingAuthenticationResult, so a change to
                // one mapping belongs in both.
                transitionTo(
                    State.ClockFailure(
                        result = when (it.reason) {
                            AuthenticationErrorReason.BadAccessCard -> ClockVerificationResult.BadAccessCard
                            AuthenticationErrorReason.UnknownAccessCard -> ClockVerificationResult.UnknownAccessCard
                            AuthenticationErrorReason.Timeout -> ClockVerificationResult.AuthenticationTimedOut
                            AuthenticationErrorReason.NoServiceConnection -> ClockVerificationResult.NoAuthenticationServiceConnection
                            AuthenticationErrorReason.Unspecified -> ClockVerificationResult.UnspecifiedAuthenticationError
                        }
                    )
                )
            }
        }

        state<State.ProcessingClockingAttempt> {
            onEnter {
                // The service state is set before the coroutine starts, so observers see
                // ProcessingClockingAttempt at once.
                mServiceState.update { ClockingServiceState.ProcessingClockingAttempt }
                // Processing runs outside the transition call because it suspends on repository
                // I/O. Its result comes back later as OnClockProcessingSuccess or
                // OnClockProcessingFailure.
                mScope.launch {
                    try {
                        onProcessingClockingAttemptEnter(snapshot)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops normally instead of
                        // being reported as a failed clock.
                        throw e
                    } catch (e: Exception) {
                        // Any other exception, from checks, queries, the save or the status, ends
                        // the attempt as FailedToSaveVerificationResult. If the exception comes
                        // after the success event was sent, such as from updateLastEmployeeId or a
                        // totals query, the machine is already in ClockSuccessful, which has no
                        // handler for this event, so the success stands.
                        mStateMachine.transition(Event.OnClockProcessingFailure(ClockVerificationResult.FailedToSaveVerificationResult))
                    }
                }
            }

            on<Event.OnClockProcessingFailure> {
                transitionTo(
                    State.ClockFailure(
                        result = it.result
                    )
                )
            }

            on<Event.OnClockProcessingSuccess> {
                // The success state carries the employee's identity and the status of the saved
                // record.
                transitionTo(
                    State.ClockSuccessful(
                        recordId = it.recordId,
                        employeeId = it.employeeId,
                        employeeNumber = it.employeeNumber,
                        employeeFirstName = it.employeeFirstName,
                        employeeLastName = it.employeeLastName,
                        status = it.status
                    )
                )
            }
        }

        state<State.ClockSuccessful> {
            onEnter(ClockSuccessfulOnEnter(this@ClockingServiceImpl))
            on<Event.OnResumeClocking> { event ->
                mClockingState.update {
                    // Resuming after an outcome works the same way as from Idle: the mode is
                    // stored, then the machine waits for a weight or an authentication.
                    it.copy(
                        clockMode = event.mode
                    )
                }

                transitionTo(
                    if (event.mode == ClockMode.Weighing) State.AwaitingWeightReady else State.AwaitingAuthenticationResult
                )
            }

            on<Event.OnSuspendClocking> {
                // Suspending after an outcome also resets the direction: Mark when access control
                // is enforced and In otherwise, matching what the EnforceAccessControl collector
                // sets.
                mClockingState.update {
                    it.copy(
                        clockMode = ClockMode.TimeAttendance,
                        clockDirection = if (mWorkflowConfiguration.value.enforceAccessControl) {
                            ClockDirection.Mark
                        } else {
                            ClockDirection.In
                        }
                    )
                }

                transitionTo(State.Idle)
            }
        }

        state<State.ClockFailure> {
            onEnter(ClockFailureOnEnter(this@ClockingServiceImpl))
            on<Event.OnResumeClocking> { event ->
                mClockingState.update {
                    it.copy(
                        clockMode = event.mode
                    )
                }

                transitionTo(
                    if (event.mode == ClockMode.Weighing) State.AwaitingWeightReady else State.AwaitingAuthenticationResult
                )
            }

            on<Event.OnSuspendClocking> {
                // Same reset as suspending from ClockSuccessful.
                mClockingState.update {
                    it.copy(
                        clockMode = ClockMode.TimeAttendance,
                        clockDirection = if (mWorkflowConfiguration.value.enforceAccessControl) {
                            ClockDirection.Mark
                        } else {
                            ClockDirection.In
                        }
                    )
                }

                transitionTo(State.Idle)
            }
        }
    }

    /**
     * Starts the collectors in mScope, where they run for the life of the scope. Until they emit,
     * the default configuration and clocking state apply.
     */
    init {
        monitorSettings()

        monitorTotals()

        monitorAuthenticationService()

        monitorWeighingService()
    }

    private fun monitorSettings() {
        mScope.launch {
            // Enforcing access control makes Mark the default direction. Without it the default is
            // In, which calculateNewClockDirection may then toggle.
            settingRepository.getBooleanSettingAsFlow(SettingId.EnforceAccessControl)
                .flowOn(Dispatchers.IO)
                .collect {
                    mWorkflowConfiguration.emit(
                        mWorkflowConfiguration.value.copy(
                            enforceAccessControl = it
                        )
                    )

                    mClockingState.emit(
                        mClockingState.value.copy(
                            clockDirection = if (it) ClockDirection.Mark else ClockDirection.In
                        )
                    )
                }
        }

        mScope.launch {
            // Seconds that must pass between two records of one employee; verifyClockingAttempt
            // reads this value.
            settingRepository.getIntSettingAsFlow(SettingId.MinTimeBetweenRecords)
                .flowOn(Dispatchers.IO)
                .collect {
                    mWorkflowConfiguration.emit(
                        mWorkflowConfiguration.value.copy(
                            minimumSecondsBetweenRecords = it
                        )
                    )
                }
        }

        mScope.launch {
            // Hours after the last attendance record at which the next attendance clock starts
            // again as In; calculateNewClockDirection reads this value.
            settingRepository.getIntSettingAsFlow(SettingId.AttendanceStateResetInterval)
                .flowOn(Dispatchers.IO)
                .collect {
                    mWorkflowConfiguration.emit(
                        mWorkflowConfiguration.value.copy(
                            attendanceStateResetInterval = it
                        )
                    )
                }
        }

        mScope.launch {
            // The piecework quantity setting is both kept as the default and written straight into
            // the live quantity, replacing any value set through updateClockQuantity.
            settingRepository.getDoubleSettingAsFlow(SettingId.PieceworkQuantity)
                .flowOn(Dispatchers.IO)
                .collect {
                    mWorkflowConfiguration.emit(
                        mWorkflowConfiguration.value.copy(
                            defaultPieceworkQuantity = it
                        )
                    )

                    mClockingState.emit(
                        mClockingState.value.copy(
                            quantity = it
                        )
                    )
                }
        }
    }

    private fun monitorAuthenticationService() {
        mScope.launch {
            // Each authentication service state becomes at most one machine event, and whether
            // that event has an effect depends on the machine's current state.
            authenticationService.state.collect {
                when (it) {
                    is AuthenticationServiceState.ResultAvailable -> {
                        mStateMachine.transition(
                            Event.OnAuthenticationSuccess(
                                employee = it.employee,
                                timestamp = it.timestamp,
                                authenticatorType = it.authenticatorType
                            )
                        )
                    }

                    is AuthenticationServiceState.Error -> {
                        mStateMachine.transition(
                            Event.OnAuthenticationFailure(
                                reason = it.reason,
                                authenticatorType = it.authenticatorType
                            )
                        )
                    }

                    is AuthenticationServiceState.Query,
                    is AuthenticationServiceState.RadioTuningResultAvailable -> {
                        // Ignore these events
                    }

                    // A processing notice only has an effect from AwaitingAuthenticationResult,
                    // where it moves the machine to AuthenticatorProcessing.
                    AuthenticationServiceState.Processing -> {
                        mStateMachine.transition(Event.OnAuthenticationProcessing)
                    }
                }
            }
        }
    }

    private fun monitorWeighingService() {
        mScope.launch {
            // Only WeightReady is forwarded, and only AwaitingWeightReady handles it.
            weighingService.state.collect { serviceState ->
                when (serviceState) {
                    WeighingServiceState.Idle -> {
                        // Ignore
                    }

                    is WeighingServiceState.WeightReady -> {
                        mStateMachine.transition(Event.OnWeightReady(serviceState.weightReadyState))
                    }
                }
            }
        }
    }

    private fun monitorTotals() {
        // The stored reset point is parsed with ZonedDateTime.parse, so the setting must be in the
        // ISO zoned date-time form that method accepts.
        val resetPointFlow: Flow<ZonedDateTime?> =
            settingRepository.getStringSettingAsFlow(SettingId.PieceworkResetPoint)
                .map { ZonedDateTime.parse(it) }

        // Each use of resetPointFlow and multiDeviceTotalsFlow below collects that flow on its
        // own.
        resetPointFlow
            .onEach { resetPoint ->
                mWorkflowConfiguration.update {
                    it.copy(
                        pieceworkResetPoint = resetPoint!!
                    )
                }
            }.launchIn(mScope)

        val multiDeviceTotalsFlow =
            settingRepository.getBooleanSettingAsFlow(SettingId.UseMultiDeviceTotals)

        multiDeviceTotalsFlow
            .onEach { useMultiDeviceTotals ->
                mWorkflowConfiguration.update {
                    it.copy(
                        useMultiDeviceTotals = useMultiDeviceTotals
                    )
                }
            }.launchIn(mScope)

        // Whenever the repository flow emits, the team unit total since the reset point is copied
        // into unitTeamTotal, counted across devices when the multi-device setting is on. The
        // weight team total below is handled the same way.
        combineWithFlatMapLatest(resetPointFlow, multiDeviceTotalsFlow) { resetPoint, useMultiDeviceTotals ->
            clockRepository.getUnitTeamTotalSince(resetPoint!!, useMultiDeviceTotals)
                .onEach { mClockingState.emit(mClockingState.value.copy(unitTeamTotal = it)) }
        }.launchIn(mScope)

        combineWithFlatMapLatest(resetPointFlow, multiDeviceTotalsFlow) { resetPoint, useMultiDeviceTotals ->
            clockRepository.getWeightTeamTotalSince(resetPoint!!, useMultiDeviceTotals)
                .onEach { mClockingState.emit(mClockingState.value.copy(weightTeamTotal = it)) }
        }.launchIn(mScope)
    }

    /**
     * The checks run in a fixed order. The first one that fails sends OnClockProcessingFailure and
     * returns, so later checks and the database write are skipped.
     */
    private suspend fun onProcessingClockingAttemptEnter(snapshot: ClockingAttemptSnapshot) {
        val employee = snapshot.employee
        val timestamp = snapshot.timestamp

        // First, check if the employee is in an allowed state to clock.
        if (!employee.isAllowed()) {
            // The employee checks come before any repository access, so a refused employee causes
            // no database reads.
            mStateMachine.transition(Event.OnClockProcessingFailure(ClockVerificationResult.EmployeeNotAllowed))
            return
        }

        // Then, check if the employee is active.
        if (!employee.isActive()) {
            mStateMachine.transition(Event.OnClockProcessingFailure(ClockVerificationResult.EmployeeNotActive))
            return
        }

        // Loaded before the record is built, because both the attendance direction and the
        // verification depend on the employee's last records.
        val employeeClockState = getEmployeeClockState(employee.id)

        // Time-and-attendance and job-costing records get a calculated direction. Piecework and
        // weighing records are always Mark, with the quantity taken from the live quantity or from
        // the weight reading respectively.
        val newClockRecord = when (snapshot.clockingState.clockMode) {
            ClockMode.TimeAttendance -> Clock(
                employeeId = employee.id,
                timeId = employee.timeId,
                timestamp = timestamp,
                mode = ClockMode.TimeAttendance,
                direction = calculateNewClockDirection(
                    snapshot = snapshot,
                    employeeClockState = employeeClockState
                )
            )

            ClockMode.JobCosting -> Clock(
                employeeId = employee.id,
                timeId = employee.timeId,
                timestamp = timestamp,
                mode = ClockMode.JobCosting,
                direction = calculateNewClockDirection(
                    snapshot = snapshot,
                    employeeClockState = employeeClockState
                ),
                lookupCode1 = snapshot.clockingState.lookup1.code,
                lookupCode2 = snapshot.clockingState.lookup2.code
            )

            ClockMode.Piecework -> Clock(
                employeeId = employee.id,
                timeId = employee.timeId,
                timestamp = timestamp,
                mode = ClockMode.Piecework,
                direction = ClockDirection.Mark,
                lookupCode1 = snapshot.clockingState.lookup1.code,
                lookupCode2 = snapshot.clockingState.lookup2.code,
                quantity = snapshot.clockingState.quantity
            )

            ClockMode.Weighing -> Clock(
                employeeId = employee.id,
                timeId = employee.timeId,
                timestamp = timestamp,
                mode = ClockMode.Weighing,
                direction = ClockDirection.Mark,
                lookupCode1 = snapshot.clockingState.lookup1.code,
                lookupCode2 = snapshot.clockingState.lookup2.code,
                quantity = snapshot.clockingState.readyWeight
            )
        }

        // Verification uses the requested direction from the snapshot, not the record's calculated
        // one. For time-and-attendance and job-costing the two only differ when access control is
        // off, and in that case the direction checks are skipped.
        val verificationResult = verifyClockingAttempt(
            snapshot = snapshot,
            employeeClockState = employeeClockState
        )

        if (verificationResult !is ClockVerificationResult.Allowed) {
            mStateMachine.transition(Event.OnClockProcessingFailure(verificationResult))
            return
        }

        // The save runs on the IO dispatcher. clockRecordSaver returns a Result, and an error
        // becomes FailedToSaveVerificationResult without throwing.
        when (
            val result =
                withContext(Dispatchers.IO) {
                    clockRecordSaver(
                        clockRepository = clockRepository,
                        newClockRecord = newClockRecord
                    )
                }
        ) {
            is Result.Error -> {
                mStateMachine.transition(Event.OnClockProcessingFailure(ClockVerificationResult.FailedToSaveVerificationResult))
            }

            is Result.Success -> {
                // recordId is the id returned by the save; it is used for the success state and
                // the background sync.
                val recordId = result.data

                // The status uses the saved record's direction. For example, with access control
                // off, a requested In shortly after an attendance In is saved as Out and reported
                // as ClockedOut.
                val status = determineSuccessfulClockStatus(
                    snapshot = snapshot.copy(
                        clockingState = snapshot.clockingState.copy(clockDirection = newClockRecord.direction)
                    )
                )

                // Success is sent before the last-employee setting and the picker totals are
                // written, so the success state is entered while those writes are still running.
                mStateMachine.transition(
                    Event.OnClockProcessingSuccess(
                        recordId = recordId,
                        employeeId = employee.id,
                        employeeNumber = employee.employeeNumber,
                        employeeFirstName = employee.firstName,
                        employeeLastName = employee.lastName,
                        status = status
                    )
                )

                updateLastEmployeeId(employeeId = employee.id)

                // Update the totals before syncing the record in the background.
                when (snapshot.clockingState.clockMode) {
                    ClockMode.Piecework -> {
                        // Queries the picker total again with the same arguments used for the
                        // status, and stores it for display before the record is synced.
                        val newUnitTotal = recalculateEmployeePieceworkTotal(
                            snapshot = snapshot
                        )

                        mClockingState.update {
                            it.copy(
                                unitPickerTotal = newUnitTotal
                            )
                        }

                        // Every mode ends by asking the repository to sync the saved record in the
                        // background, after any picker total has been updated.
                        clockRepository.syncRecordInBackground(recordId = recordId)
                    }

                    ClockMode.Weighing -> {
                        val newWeightTotal = recalculateEmployeeWeighingTotal(
                            snapshot = snapshot
                        )

                        mClockingState.update {
                            it.copy(
                                weightPickerTotal = newWeightTotal
                            )
                        }

                        clockRepository.syncRecordInBackground(recordId = recordId)
                    }

                    else -> {
                        clockRepository.syncRecordInBackground(recordId = recordId)
                    }
                }
            }
        }
    }

    /**
     * Missing records are represented by 0 timestamps and an Out direction. A 0 skips the time
     * penalty check, and Out means access control only allows clocking in. With an 8-hour
     * interval, a 0 attendance timestamp gives a threshold of 28,800,000 ms since the epoch, which
     * any current timestamp exceeds, so a first clock is In.
     */
    private suspend fun getEmployeeClockState(employeeId: String): EmployeeClockState =
        withContext(Dispatchers.IO) {
            // The two lookups feed different checks: the last record of any kind drives the time
            // penalty, and the last attendance record drives the direction.
            val lastAttendanceRecord =
                clockRepository.getLastAttendanceRecord(employeeId = employeeId)

            val lastRecord =
                clockRepository.getLastClockRecord(employeeId = employeeId)

            EmployeeClockState(
                employeeId = employeeId,

                lastClockId = lastRecord?.id,

                lastClockMode = lastRecord?.mode,

                lastClockTimestamp =
                    lastRecord?.timestamp?.toEpochMillisTimestamp() ?: 0,

                lastAttendanceTimestamp =
                    lastAttendanceRecord?.timestamp?.toEpochMillisTimestamp() ?: 0,

                lastClockAttendanceDirection =
                    lastAttendanceRecord?.direction ?: ClockDirection.Out
            )
        }

    /**
     * With access control off and a 12-hour interval, a clock 13 hours after the last attendance
     * record gives In whatever the history. A clock 2 hours after an In gives Out, and 2 hours
     * after an Out gives In.
     */
    private fun calculateNewClockDirection(
        snapshot: ClockingAttemptSnapshot,
        employeeClockState: EmployeeClockState
    ): ClockDirection {
        // If access control is enforced, return the explicit direction.
        if (snapshot.workflowConfiguration.enforceAccessControl) {
            return snapshot.clockingState.clockDirection
        }

        // If the caller explicitly marked, do so.
        if (snapshot.clockingState.clockDirection == ClockDirection.Mark) {
            return ClockDirection.Mark
        }

        // Otherwise, calculate the direction.
        //  Check if the attendance state should be reset to ClockDirection.In.
        val lastAttendanceTimestamp = employeeClockState.lastAttendanceTimestamp

        // The interval setting is in hours: 8 becomes 8 * 60 * 60 * 1000 = 28,800,000 ms.
        val attendanceStateResetInternalMs =
            snapshot.workflowConfiguration.attendanceStateResetInterval * 60 * 60 * 1000

        val attendanceResetThreshold =
            (lastAttendanceTimestamp + attendanceStateResetInternalMs)

        // The test is strictly greater. With the default interval of 0, every clock later than the
        // last attendance timestamp is In, and only one at that same millisecond toggles.
        return if (snapshot.timestamp.toEpochMillisTimestamp() > attendanceResetThreshold) {
            ClockDirection.In
        } else {
            // Toggle the last attendance direction.
            if (employeeClockState.lastClockAttendanceDirection == ClockDirection.In) {
                ClockDirection.Out
            } else {
                ClockDirection.In
            }
        }
    }

    /**
     * Called after the save with a snapshot whose direction is the saved record's. Piecework and
     * weighing report the employee's running total since the reset point instead of a direction.
     */
    private suspend fun determineSuccessfulClockStatus(snapshot: ClockingAttemptSnapshot): SuccessfulClockStatus =
        when (snapshot.clockingState.clockMode) {
            ClockMode.Piecework -> {
                val employeePickerTotal =
                    withContext(Dispatchers.IO) {
                        clockRepository.getUnitPickerTotalSince(
                            employeeId = snapshot.employee.id,
                            timestamp = snapshot.workflowConfiguration.pieceworkResetPoint,
                            includeOtherDevices = snapshot.workflowConfiguration.useMultiDeviceTotals
                        )
                    }

                SuccessfulClockStatus.UnitValue(
                    units = employeePickerTotal
                )
            }

            ClockMode.Weighing -> {
                val employeePickerTotal =
                    withContext(Dispatchers.IO) {
                        clockRepository.getWeightPickerTotalSince(
                            employeeId = snapshot.employee.id,
                            timestamp = snapshot.workflowConfiguration.pieceworkResetPoint,
                            includeOtherDevices = snapshot.workflowConfiguration.useMultiDeviceTotals
                        )
                    }

                SuccessfulClockStatus.WeightValue(
                    weight = employeePickerTotal
                )
            }

            else -> {
                // For the other modes the status follows the direction held in the given
                // snapshot's clocking state, which is the direction of the saved record.
                when (snapshot.clockingState.clockDirection) {
                    ClockDirection.In -> SuccessfulClockStatus.ClockedIn
                    ClockDirection.Out -> SuccessfulClockStatus.ClockedOut
                    ClockDirection.Mark -> SuccessfulClockStatus.JobComplete
                    else -> SuccessfulClockStatus.SuccessfulClock
                }
            }
        }

    /**
     * Returns the first rule broken, checking time first. Example: with a 30 s minimum and the
     * last clock at 1,000,000 ms, the threshold is 1,030,000. An attempt at 1,020,000 gets
     * TimePenalty, while one at exactly 1,030,000 passes because the threshold must be strictly
     * greater.
     */
    private fun verifyClockingAttempt(
        snapshot: ClockingAttemptSnapshot,
        employeeClockState: EmployeeClockState
    ): ClockVerificationResult {
        // If this employee has a previous clocking event, verify that the minimum time
        //  between records is observed.
        if (employeeClockState.lastClockTimestamp > 0) {
            val lastClockTime = employeeClockState.lastClockTimestamp

            val timePenaltyThreshold =
                (lastClockTime + (snapshot.workflowConfiguration.minimumSecondsBetweenRecords * 1000))

            if (timePenaltyThreshold > snapshot.timestamp.toEpochMillisTimestamp()) {
                return ClockVerificationResult.TimePenalty
            }
        }

        // With access control on, the requested direction must fit the last attendance direction.
        // After In, a further In is refused. After Out, both Out and Mark are refused. Out after
        // In and In after Out pass.
        if (snapshot.workflowConfiguration.enforceAccessControl) {
            when (employeeClockState.lastClockAttendanceDirection) {
                ClockDirection.In -> {
                    if (snapshot.clockingState.clockDirection is ClockDirection.In) {
                        return ClockVerificationResult.EmployeeAlreadyClockedIn
                    }
                }

                ClockDirection.Out -> {
                    if (snapshot.clockingState.clockDirection is ClockDirection.Out) {
                        return ClockVerificationResult.EmployeeAlreadyClockedOut
                    } else if (snapshot.clockingState.clockDirection is ClockDirection.Mark) {
                        return ClockVerificationResult.EmployeeNotClockedIn
                    }
                }

                else -> {
                    // Without a known last attendance direction, only clocking in is valid.
                    if (snapshot.clockingState.clockDirection !is ClockDirection.In) {
                        return ClockVerificationResult.EmployeeNotClockedIn
                    }
                }
            }
        }

        return ClockVerificationResult.Allowed
    }

    /**
     * Inserts or replaces the employee id as a String setting under LastClockedEmployee.
     */
    private suspend fun updateLastEmployeeId(employeeId: String) {
        withContext(Dispatchers.IO) {
            settingRepository.upsertSetting(
                setting = Setting(
                    id = SettingId.LastClockedEmployee,
                    value = employeeId,
                    type = SettingType.String
                )
            )
        }
    }

    /**
     * Same query and arguments as the Piecework branch of determineSuccessfulClockStatus; its
     * value feeds unitPickerTotal.
     */
    private suspend fun recalculateEmployeePieceworkTotal(snapshot: ClockingAttemptSnapshot) =
        withContext(Dispatchers.IO) {
            clockRepository.getUnitPickerTotalSince(
                employeeId = snapshot.employee.id,
                timestamp = snapshot.workflowConfiguration.pieceworkResetPoint,
                includeOtherDevices = snapshot.workflowConfiguration.useMultiDeviceTotals
            )
        }

    /**
     * Same query and arguments as the Weighing branch of determineSuccessfulClockStatus; its value
     * feeds weightPickerTotal.
     */
    private suspend fun recalculateEmployeeWeighingTotal(snapshot: ClockingAttemptSnapshot) =
        withContext(Dispatchers.IO) {
            clockRepository.getWeightPickerTotalSince(
                employeeId = snapshot.employee.id,
                timestamp = snapshot.workflowConfiguration.pieceworkResetPoint,
                includeOtherDevices = snapshot.workflowConfiguration.useMultiDeviceTotals
            )
        }

    /**
     * Read-only views, so callers cannot write the flows directly.
     */
    override val state: Flow<ClockingServiceState>
        get() = mServiceState.asStateFlow()

    override val clockingState: StateFlow<ClockingState>
        get() = mClockingState.asStateFlow()

    /**
     * Takes effect on the next attempt, since an attempt in progress already holds its own copy in
     * the snapshot. With access control on, this direction is recorded as given. Without it, only
     * Mark is kept, and In or Out lets the direction be calculated.
     */
    override fun updateClockDirection(clockDirection: ClockDirection) {
        mClockingState.update {
            it.copy(
                clockDirection = clockDirection
            )
        }
    }

    /**
     * Recorded as the quantity of Piecework records. A later emission of the PieceworkQuantity
     * setting overwrites it.
     */
    override fun updateClockQuantity(quantity: Double) {
        mClockingState.update {
            it.copy(
                quantity = quantity
            )
        }
    }

    /**
     * Lookup codes are recorded for job-costing, piecework and weighing records, not for
     * time-and-attendance records.
     */
    override fun updateLookup1(lookup: Lookup) {
        mClockingState.update {
            it.copy(
                lookup1 = lookup
            )
        }
    }

    override fun updateLookup2(lookup: Lookup) {
        mClockingState.update {
            it.copy(
                lookup2 = lookup
            )
        }
    }

    /**
     * Handled only in Idle, ClockSuccessful and ClockFailure; the event is ignored in other
     * states.
     */
    override fun resumeClocking(clockMode: ClockMode) {
        mStateMachine.transition(Event.OnResumeClocking(clockMode))
    }

    /**
     * Handled in every state except Idle and ProcessingClockingAttempt.
     */
    override fun suspendClocking() {
        mStateMachine.transition(Event.OnSuspendClocking)
    }

    /**
     * Only AwaitingWeightReady reacts, returning to Idle in time-and-attendance mode.
     */
    override fun cancelWeighingAttempt() {
        mStateMachine.transition(Event.OnCancelWeighingAttempt)
    }

    /**
     * Machine states. ProcessingClockingAttempt holds the frozen inputs of its attempt, and the
     * two outcome states hold the result.
     */
    private sealed class State {
        data object Idle : State()

        data object AwaitingAuthenticationResult : State()

        data object AwaitingWeightReady : State()

        data object AuthenticatorProcessing : State()

        data class ProcessingClockingAttempt(
            val snapshot: ClockingAttemptSnapshot
        ) : State()

        data class ClockSuccessful(
            val recordId: Long,
            val employeeId: String,
            val employeeNumber: Int,
            val employeeFirstName: String,
            val employeeLastName: String,
            val status: SuccessfulClockStatus
        ) : State()

        data class ClockFailure(
            val result: ClockVerificationResult
        ) : State()
    }

    /**
     * Events sent by the service collectors, the processing coroutine and the public methods.
     */
    private sealed class Event {
        data class OnResumeClocking(val mode: ClockMode) : Event()

        data class OnAuthenticationSuccess(
            val employee: Employee,
            val timestamp: ZonedDateTime,
            val authenticatorType: AuthenticatorType
        ) : Event()

        data object OnAuthenticationProcessing : Event()

        data class OnAuthenticationFailure(
            val reason: AuthenticationErrorReason,
            val authenticatorType: AuthenticatorType
        ) : Event()

        data object OnSuspendClocking : Event()

        data object OnCancelWeighingAttempt : Event()

        data class OnClockProcessingSuccess(
            val recordId: Long,
            val employeeId: String,
            val employeeNumber: Int,
            val employeeFirstName: String,
            val employeeLastName: String,
            val status: SuccessfulClockStatus
        ) : Event()

        data class OnClockProcessingFailure(
            val result: ClockVerificationResult
        ) : Event()

        data class OnWeightReady(val state: WeightReadyState) : Event()
    }

    /**
     * Has no subclasses, so no transition here carries a side effect.
     */
    private sealed class SideEffect

    /**
     * One employee's history as loaded by getEmployeeClockState; 0 timestamps mean no matching
     * record was found.
     */
    private data class EmployeeClockState(
        val employeeId: String,
        val lastClockId: Long?,
        val lastClockMode: ClockMode?,
        val lastClockTimestamp: Long,
        val lastAttendanceTimestamp: Long,
        val lastClockAttendanceDirection: ClockDirection
    )

    /**
     * Defaults apply until the matching setting emits: access control is on, the interval and
     * minimum gap are 0, and the reset point is the time this configuration object was first
     * created.
     */
    private data class ClockingWorkflowConfiguration(
        val enforceAccessControl: Boolean = true,
        val lastAttendanceDirection: ClockDirection = ClockDirection.In,
        val lastJobCostingDirection: ClockDirection = ClockDirection.In,
        val attendanceStateResetInterval: Int = 0,
        val minimumSecondsBetweenRecords: Int = 0,

        val defaultPieceworkQuantity: Double = 1.0,
        val overrideDefaultPieceworkQuantity: Boolean = false,

        val useMultiDeviceTotals: Boolean = false,
        val pieceworkResetPoint: ZonedDateTime = ZonedDateTime.now()
    )

    /**
     * Everything one attempt needs, fixed when it starts so that later changes to the shared flows
     * do not alter it.
     */
    private data class ClockingAttemptSnapshot(
        val workflowConfiguration: ClockingWorkflowConfiguration,
        val clockingState: ClockingState,
        val employee: Employee,
        val timestamp: ZonedDateTime,
        val authenticatorType: AuthenticatorType
    )
}
