package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticationErrorReason
import com.quavalia.core.domain.authenticator.AuthenticationService
import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.AuthenticatorType
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.NfcAuthenticator
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.tinder.StateMachine
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Clock-in engine driven by a finite state machine.
 *
 * Controls the identification workflow: entering and leaving time- or unit-based
 * clocking mode, processing face or NFC authentication results, and exposing
 * results to the UI.
 *
 * Injected with [NfcAuthenticator], [FaceAuthenticator], and [SettingRepository].
 * Its coroutines run on a dedicated scope using [Dispatchers.Default].
 */
class EmployeeAuthServiceImpl(
    private val settingRepository: SettingRepository,
    private val faceAuthenticator: FaceAuthenticator,
    private val nfcAuthenticator: NfcAuthenticator,
) : AuthenticationService {

    /**
     * All state machine states, representing the logical progression through the
     * identification workflow from Idle to Success/Failure.
     */
    sealed class State {
        /** Initial state; not in a clocking mode. */
        data object Idle : State()
        
        /** Service is disabled. */
        data object Disabled : State()
        
        /** Waiting for authentication in time-based mode. */
        data class AwaitingTimeVerification(val activeAuthenticators: List<AuthenticatorType>) : State()
        
        /** Waiting for authentication in unit-based mode. */
        data class AwaitingUnitVerification(val activeAuthenticators: List<AuthenticatorType>) : State()
        
        /** Currently processing an authentication result (face or NFC). */
        data class ProcessingVerificationCapture(val activeAuthenticators: List<AuthenticatorType>) : State()
        
        /** Authentication succeeded; holds employee, timestamp, and authenticator type. */
        data class VerificationSuccess(val employee: Employee, val timestamp: ZonedDateTime, val authenticatorType: AuthenticatorType) : State()
        
        /** Authentication failed; holds failure reason and authenticator type. */
        data class VerificationFailure(val reason: AuthenticationErrorReason, val authenticatorType: AuthenticatorType) : State()
    }

    /**
     * State machine events that drive transitions between states.
     * Includes time/unit mode selection, authenticator processing, success/failure and leaving clocking mode.
     */
    sealed class Event {
        /** Enter time-based clocking mode. */
        data object OnEnterTimeBasedClockMode : Event()
        
        /** Enter unit-based clocking mode. */
        data object OnEnterUnitBasedClockMode : Event()
        
        /** Authenticator has a result; begin processing it. */
        data object OnAuthenticatorProcessing : Event()
        
        /** Authentication succeeded. */
        data class OnAuthenticatorVerificationSuccess(val employee: Employee, val timestamp: ZonedDateTime, val authenticatorType: AuthenticatorType) : Event()
        
        /** Authentication failed. */
        data class OnAuthenticatorVerificationFailure(val reason: AuthenticationErrorReason, val authenticatorType: AuthenticatorType) : Event()
        
        /** The success/failure result has been acknowledged. */
        data object OnAcknowledgeResult : Event()
        
        /** Leave the current clocking mode. */
        data object OnLeaveClockingMode : Event()
    }

    /**
     * Side effects executed during state transitions.
     * Controls starting/stopping of NFC and face authenticators.
     */
    sealed class SideEffect {
        /** Start the listed authenticators (NFC and/or face) and begin capturing. */
        data class StartAuthenticators(val authenticators: List<AuthenticatorType>) : SideEffect()
        
        /** Stop all authenticators and end any active capture. */
        data object StopAuthenticators : SideEffect()
    }

    /**
     * SupervisorJob keeps the four collectors independent, so an exception in one does not cancel
     * the others or the scope.
     */
    private val mScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Starts as Disabled even though the machine starts in Idle. Only this class and its state
     * definitions write it, and callers get a read-only view.
     */
    internal val mState: MutableStateFlow<AuthenticationServiceState> = MutableStateFlow(AuthenticationServiceState.Disabled)
    override val state: StateFlow<AuthenticationServiceState>
        get() = mState.asStateFlow()

    /**
     * Each setting collector replaces this list as a whole. Both lists are empty until their
     * setting first emits, so entering a mode before then passes no authenticators.
     */
    private var mTimeAuthenticators: List<AuthenticatorType> = emptyList()
    private var mUnitAuthenticators: List<AuthenticatorType> = emptyList()

    /**
     * The finite state machine controlling the clock-in workflow.
     * 
     * Defines all valid transitions between States triggered by Events with
     * associated SideEffects. Includes state handlers for each state and a
     * transition handler.
     */
    private val mStateMachine = StateMachine.create<State, Event, SideEffect> {
        initialState(State.Idle)

        // Register handlers for each state type.
        state<State.Idle>(IdleStateDefinition(this@EmployeeAuthServiceImpl))
        // No handler is registered for State.Disabled, so the machine defines no transitions out
        // of it.
        state<State.AwaitingTimeVerification>(AwaitingTimeVerificationStateDefinition(this@EmployeeAuthServiceImpl))
        state<State.AwaitingUnitVerification>(AwaitingUnitVerificationStateDefinition(this@EmployeeAuthServiceImpl))
        state<State.ProcessingVerificationCapture>(ProcessingVerificationCaptureStateDefinition(this@EmployeeAuthServiceImpl))
        state<State.VerificationSuccess>(VerificationSuccessStateDefinition(this@EmployeeAuthServiceImpl))
        state<State.VerificationFailure>(VerificationFailureStateDefinition(this@EmployeeAuthServiceImpl))

        // Handle state transitions.
        onTransition(SideEffectHandler(this@EmployeeAuthServiceImpl))
    }

    init {
        // Collect NFC and face authenticator state changes; forward to state machine as events.
        mScope.launch {
            // This collector and the face collector run concurrently on Dispatchers.Default.
            // transition can therefore be entered from two threads at once, as well as from the
            // public UI methods.
            nfcAuthenticator.state.collect { state ->
                when(state) {
                    is AuthenticatorState.Processing -> mStateMachine.transition(Event.OnAuthenticatorProcessing)
                    is AuthenticatorState.VerificationSuccess -> mStateMachine.transition(Event.OnAuthenticatorVerificationSuccess(state.employee, state.timestamp, state.authenticatorType))
                    is AuthenticatorState.VerificationFailure -> mStateMachine.transition(Event.OnAuthenticatorVerificationFailure(state.reason, state.authenticatorType))
                    else -> {}
                }
            }
        }

        mScope.launch {
            // Mirrors the NFC mapping exactly. Any other authenticator state is ignored and does
            // not reach the machine.
            faceAuthenticator.state.collect { state ->
                when(state) {
                    is AuthenticatorState.Processing -> mStateMachine.transition(Event.OnAuthenticatorProcessing)
                    is AuthenticatorState.VerificationSuccess -> mStateMachine.transition(Event.OnAuthenticatorVerificationSuccess(state.employee, state.timestamp, state.authenticatorType))
                    is AuthenticatorState.VerificationFailure -> mStateMachine.transition(Event.OnAuthenticatorVerificationFailure(state.reason, state.authenticatorType))
                    else -> {}
                }
            }
        }

        // Monitor settings for included and ordered time authenticators.
        mScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.IdentificationMethodsTime).collect {
                // The stored int carries both which time authenticators are included and their
                // order. fromPreferenceValue turns it into that ordered list.
                mTimeAuthenticators = AuthenticatorType.fromPreferenceValue(it)
            }
        }

        // Monitor settings for included and ordered unit authenticators.
        mScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.IdentificationMethodsUnits).collect {
                // Same decoding as for time mode, but read from the separate units setting.
                mUnitAuthenticators = AuthenticatorType.fromPreferenceValue(it)
            }
        }
    }

    /**
     * Handles SideEffect.StartAuthenticators by starting the specified authenticators and beginning capture.
     * Stops any authenticators NOT in the list.
     */
    private fun sideEffectStartAuthenticators(sideEffect: SideEffect.StartAuthenticators) {
        Timber.d("sideEffectStartAuthenticators[${sideEffect.authenticators}]")
        val targetAuthenticators = sideEffect.authenticators

        // Authenticators not in the list are stopped first. Switching modes then leaves none of
        // them running from the previous mode.
        if(!targetAuthenticators.contains(AuthenticatorType.NFC)){
            nfcAuthenticator.stop()
        }
        if( targetAuthenticators.contains(AuthenticatorType.NFC)){
            // start must come before beginCapture; capture is requested only on a started
            // authenticator.
            nfcAuthenticator.start()
            nfcAuthenticator.beginCapture()
        }

        // The face authenticator follows the same stop-or-start rule as NFC, evaluated on its own.
        // An empty list therefore stops both.
        if(!targetAuthenticators.contains(AuthenticatorType.FACE)){
            faceAuthenticator.stop()
        }
        if( targetAuthenticators.contains(AuthenticatorType.FACE)){
            faceAuthenticator.start()
            faceAuthenticator.beginVerifyCapture(true)
        }
    }

    /**
     * Handles SideEffect.StopAuthenticators by stopping all authenticators and ending capture.
     */
    private fun sideEffectStopAuthenticators() {
        // Each authenticator's capture is ended before that authenticator is stopped. NFC is fully
        // shut down before face.
        nfcAuthenticator.endCapture()
        nfcAuthenticator.stop()
        faceAuthenticator.endCapture()
        faceAuthenticator.stop()
    }

    /**
     * Public interface methods for UI and external components to trigger state transitions.
     */
    override fun enterTimeBasedClockingMode() {
        // An event with no transition defined from the current state is rejected by the machine
        // and leaves the state unchanged. This makes repeated or out-of-order UI calls harmless.
        mStateMachine.transition(Event.OnEnterTimeBasedClockMode)
    }

    override fun enterUnitBasedClockingMode() {
        mStateMachine.transition(Event.OnEnterUnitBasedClockMode)
    }

    override fun leaveClockingMode() {
        mStateMachine.transition(Event.OnLeaveClockingMode)
    }

    override fun acknowledgeResult() {
        // Acknowledging a result is a separate event, so the success or failure state persists
        // until the UI calls this.
        mStateMachine.transition(Event.OnAcknowledgeResult)
    }

}
