/*
 * Drives an Android NFC reader through a state machine and checks scanned badges against the
 * employee repository. Activity resume and pause events from the event bus, the public control
 * methods and reader-mode callbacks are all turned into Event values and fed to mStateMachine.
 * Entering a state publishes a matching AuthenticatorState through mState, which callers watch via
 * state. Once a tag is seen while a capture is open, processTag runs on mGeneralScope. It reads
 * the time id from the tag, looks up the employee and sends back a success or failure event;
 * acknowledgeCapture then returns the machine to Idle.
 */
package com.quavalia.core.data

import android.app.Activity
import android.content.Context
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef
import com.quavalia.core.domain.authenticator.AuthenticationErrorReason
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.NfcAuthenticator
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.tinder.StateMachine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import timber.log.Timber
import java.nio.charset.Charset
import java.time.ZonedDateTime
import java.util.Arrays

class NfcAuthenticatorImpl(
    private val eventBus: EventBus,
    private val employeeRepository: EmployeeRepository
) : NfcAuthenticator {
    /**
     * This is a general-purpose scope to launch any lightweight jobs.
     */
    private val mGeneralScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Each read wraps mState in a read-only view, so callers can watch the value but not set it.
     */
    override val state: StateFlow<AuthenticatorState>
        get() = mState.asStateFlow()
    /**
     * Starts as Disabled. Only onEnter blocks of the state machine write to it, so it always
     * reflects the last state entered.
     */
    private val mState = MutableStateFlow<AuthenticatorState>(AuthenticatorState.Disabled)

    /**
     * The state machine for the NFC authenticator. See [State], [Event], [SideEffect] for
     * details.
     */
    private var mStateMachine = StateMachine.create<State, Event, SideEffect> {
        // This is the only place an InitialState is built, and its activity is null.
        initialState(State.InitialState(null))

        state<State.InitialState> {
            on<Event.OnStart> {
                // Because the initial activity is null, calling start() from here leads to
                // Disabled, and reader mode then waits for the next activity resume.
                if (activity != null) {
                    Timber.d("Activity already resumed before starting authenticator: $activity")
                    transitionTo(State.Initializing(activity))
                } else {
                    transitionTo(State.Disabled)
                }
            }

            on<Event.OnActivityLifecycleResume> {
                Timber.d("dispatch Event.OnActivityLifecycleResume")
                // Reading defaultAdapter can throw; a failure is handled the same as a device with
                // no adapter, which makes the authenticator Unsupported.
                val nfcManager = it.activity.getSystemService(Context.NFC_SERVICE) as NfcManager
                var adapter: NfcAdapter?
                try {
                    adapter = nfcManager.defaultAdapter
                } catch (e: Exception) {
                    Timber.e(e)
                    adapter = null
                }
                if (adapter == null) {
                    transitionTo(State.Unsupported)
                } else {
                    transitionTo(State.Initializing(it.activity))
                }
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }

        state<State.Initializing> {
            // Publishes Disabled while reader mode is being turned on. startNfcReaderMode then
            // sends a start success or failure event, which moves the machine on to Idle or
            // Unsupported.
            onEnter {
                Timber.d("onEnter ${State.Initializing::class.java.simpleName}")
                mState.update { AuthenticatorState.Disabled }
                startNfcReaderMode(activity)
            }

            on<Event.OnStop> {
                transitionTo(State.Disabled)
            }

            on<Event.OnNfcReaderModeStartSuccess> {
                Timber.d("dispatch Event.OnNfcReaderModeStartSuccess")
                transitionTo(State.Idle)
            }

            on<Event.OnNfcReaderModeStartFailed> {
                Timber.d("dispatch Event.OnNfcReaderModeStartFailed")
                transitionTo(State.Unsupported)
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }

        // Disabled handles only a resume. After stop() or a pause, reader mode is started again
        // only when the activity next resumes.
        state<State.Disabled> {
            onEnter {
                Timber.d("onEnter ${State.Disabled::class.java.simpleName}")
                mState.update { AuthenticatorState.Disabled }
            }

            on<Event.OnActivityLifecycleResume> {
                Timber.d("dispatch Event.OnActivityLifecycleResume")
                transitionTo(State.Initializing(it.activity))
            }
        }

        // Unsupported can only be left through a pause. The next resume then retries
        // initialization from Disabled.
        state<State.Unsupported> {
            onEnter {
                Timber.d("onEnter ${State.Unsupported::class.java.simpleName}")
                mState.update { AuthenticatorState.Unsupported }
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }

        // Idle has no tag handler, so tags scanned outside a capture window are dropped. Only
        // beginCapture opens that window.
        state<State.Idle> {
            onEnter {
                Timber.d("onEnter ${State.Idle::class.java.simpleName}")
                mState.update { AuthenticatorState.Idle }
            }

            on<Event.OnStop> {
                transitionTo(State.Disabled)
            }

            on<Event.OnBeginVerifyCapture> {
                Timber.d("dispatch Event.OnBeginVerifyCapture")
                transitionTo(State.AwaitingCapture)
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }

        state<State.AwaitingCapture> {
            onEnter {
                Timber.d("onEnter ${State.AwaitingCapture::class.java.simpleName}")
                mState.update { AuthenticatorState.VerificationCaptureInProgress }
            }

            on<Event.OnStop> {
                transitionTo(State.Disabled)
            }

            on<Event.OnEndCapture> {
                Timber.d("dispatch Event.OnEndCapture")
                transitionTo(State.Idle)
            }

            on<Event.OnTagDiscovered> {
                Timber.d("dispatch Event.OnTagDiscovered")
                // The timestamp is taken when the tag is discovered, and that same time is carried
                // through to the success or failure result.
                transitionTo(State.Verifying(it.tag, ZonedDateTime.now()))
            }

            on<Event.OnTagDiscoveryFailure> {
                Timber.d("dispatch Event.OnTagDiscoveryFailure")
                // The reader callback passed a null tag; this is reported as an unsupported tag
                // type.
                transitionTo(
                    State.AuthenticationFailure(
                        AuthenticationErrorReason.UnsupportedTagType,
                        ZonedDateTime.now()
                    )
                )
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }

        state<State.Verifying> {
            onEnter {
                Timber.d("onEnter ${State.Verifying::class.java.simpleName}")
                mState.update { AuthenticatorState.VerificationCaptureProcessing }
                // Tag reading and the repository lookup run on the Default dispatcher. processTag
                // reports its outcome back to the machine as an authentication event.
                mGeneralScope.launch {
                    processTag(tag, timestamp)
                }
            }

            on<Event.OnStop> {
                transitionTo(State.Disabled)
            }

            on<Event.OnAuthenticationFailure> {
                Timber.d("dispatch Event.OnAuthenticationFailure")
                transitionTo(
                    State.AuthenticationFailure(
                        it.reason,
                        it.timestamp
                    )
                )
            }

            on<Event.OnAuthenticationSuccess> {
                Timber.d("dispatch Event.OnAuthenticationSuccess")
                transitionTo(
                    State.AuthenticationSuccess(
                        it.employee,
                        it.timestamp
                    )
                )
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }

        // A failure result stays published until acknowledgeCapture returns the machine to Idle,
        // or until a stop or pause disables it.
        state<State.AuthenticationFailure> {
            onEnter {
                Timber.d("onEnter ${State.AuthenticationFailure::class.java.simpleName}")
                mState.update { AuthenticatorState.VerificationCaptureFailure(reason) }
            }

            on<Event.OnStop> {
                transitionTo(State.Disabled)
            }

            on<Event.OnAcknowledgeCapture> {
                Timber.d("dispatch Event.OnAcknowledgeCapture")
                transitionTo(State.Idle)
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }

        // The employee and scan time stay published until they are acknowledged, or until a stop
        // or pause disables the authenticator.
        state<State.AuthenticationSuccess> {
            onEnter {
                Timber.d("onEnter ${State.AuthenticationSuccess::class.java.simpleName}")
                mState.update { AuthenticatorState.VerificationCaptureSuccess(employee, timestamp) }
            }

            on<Event.OnStop> {
                transitionTo(State.Disabled)
            }

            on<Event.OnAcknowledgeCapture> {
                Timber.d("dispatch Event.OnAcknowledgeCapture")
                transitionTo(State.Idle)
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("dispatch ${Event.OnActivityLifecyclePause::class.java.simpleName}")
                transitionTo(State.Disabled)
            }
        }
    }

    /**
     * The state machine is defined in [mStateMachine].
     * Events. These trigger state transitions.
     */
    private sealed class Event {
        data object OnStart : Event()
        data object OnStop : Event()
        data object OnBeginVerifyCapture : Event()
        data object OnNfcReaderModeStartSuccess : Event()
        data object OnNfcReaderModeStartFailed : Event()
        data object OnEndCapture : Event()
        /**
         * Carries the tag handed to the reader-mode callback into the Verifying state.
         */
        data class OnTagDiscovered(val tag: Tag) : Event()
        data object OnTagDiscoveryFailure : Event()
        data class OnAuthenticationSuccess(
            val employee: Employee,
            val timestamp: ZonedDateTime
        ) : Event()

        data class OnAuthenticationFailure(
            val reason: AuthenticationErrorReason,
            val timestamp: ZonedDateTime
        ) : Event()

        /**
         * The resumed activity is kept in Initializing, because enabling reader mode needs it.
         */
        data class OnActivityLifecycleResume(val activity: Activity) : Event()
        data class OnActivityLifecyclePause(val activity: Activity) : Event()
        data object OnAcknowledgeCapture : Event()
    }

    /** Side effects for state transitions that have immediate one-time effects, outside of the
     * states themselves.
     */
    private sealed class SideEffect

    /**
     * States for the state machine
     */
    private sealed class State {
        /**
         * A nullable activity, checked when start() arrives in the initial state.
         */
        data class InitialState(val activity: Activity?) : State()
        data class Initializing(val activity: Activity) : State()
        data object Unsupported : State()
        data object Disabled : State()
        data object Idle : State()
        data object AwaitingCapture : State()
        /**
         * Holds the tag to read and its discovery time, which processTag uses for every result it
         * reports.
         */
        data class Verifying(val tag: Tag, val timestamp: ZonedDateTime) : State()
        data class AuthenticationFailure(
            val reason: AuthenticationErrorReason,
            val timestamp: ZonedDateTime
        ) : State()

        data class AuthenticationSuccess(val employee: Employee, val timestamp: ZonedDateTime) :
            State()
    }

    /**
     * Forward activity lifecycle events from the app to the state machine, to start/stop the NFC
     * reader mode.
     */
    init {
        // Each collector filters the bus by event type before casting, so the cast cannot fail.
        // The two collectors run as separate jobs under the SupervisorJob.
        mGeneralScope.launch {
            eventBus.events.filter { it is AppEvent.ActivityLifecycleEventResume }
                .collect {
                    mStateMachine.transition(
                        Event.OnActivityLifecycleResume((it as AppEvent.ActivityLifecycleEventResume).activity)
                    )
                }
        }

        mGeneralScope.launch {
            eventBus.events.filter { it is AppEvent.ActivityLifecycleEventPause }
                .collect {
                    mStateMachine.transition(
                        Event.OnActivityLifecyclePause((it as AppEvent.ActivityLifecycleEventPause).activity)
                    )
                }
        }
    }

    /**
     * Stop listening for NFC tags.
     */
    private fun stopNfcReaderMode(activity: Activity) {
        // With no adapter, the elvis return does nothing. Otherwise reader mode is turned off for
        // this activity.
        val adapter = (activity.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
        adapter?.disableReaderMode(activity) ?: return
    }

    /**
     * Start listening for NFC tags and report the outcome to the state machine.
     */
    private fun startNfcReaderMode(activity: Activity) {
        // A missing adapter is reported as a failed start, which makes the machine Unsupported.
        val adapter = (activity.getSystemService(Context.NFC_SERVICE) as NfcManager).defaultAdapter
        if (adapter == null) {
            mStateMachine.transition(Event.OnNfcReaderModeStartFailed)
            return
        }
        try {
            // Reader mode sends each discovered tag to onTagDiscovered. The flags limit polling to
            // NFC-A and NFC-B and mute the platform sounds.
            adapter.enableReaderMode(
                activity,
                this::onTagDiscovered,
                // NFC-A and NFC-B tags, without platform sounds
                NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null
            )
        } catch (e: Exception) {
            // If enabling throws, the failure is reported and the success event below is skipped.
            Timber.e("Failed to enable reader mode: ${e.message}")
            mStateMachine.transition(Event.OnNfcReaderModeStartFailed)
            return
        }
        mStateMachine.transition(Event.OnNfcReaderModeStartSuccess)
    }

    /**
     * Like the other control methods, this only sends an event. States without a handler for it
     * are left unchanged.
     */
    override fun start() {
        mStateMachine.transition(Event.OnStart)
    }

    override fun stop() {
        mStateMachine.transition(Event.OnStop)
    }

    /**
     * Opens a capture window only from Idle. In every other state the event has no handler.
     */
    override fun beginCapture() {
        mStateMachine.transition(Event.OnBeginVerifyCapture)
    }

    /**
     * Closes an open capture window without a scan, going back from AwaitingCapture to Idle.
     */
    override fun endCapture() {
        mStateMachine.transition(Event.OnEndCapture)
    }

    /**
     * Clears a success or failure result and returns to Idle. It has an effect only in those two
     * result states.
     */
    override fun acknowledgeCapture() {
        mStateMachine.transition(Event.OnAcknowledgeCapture)
    }

    /**
     * Callback from [startNfcReaderMode].
     */
    private fun onTagDiscovered(tag: Tag?) {
        Timber.d("onTagDiscovered: $tag")
        if (tag != null) {
            mStateMachine.transition(Event.OnTagDiscovered(tag))
        } else {
            mStateMachine.transition(Event.OnTagDiscoveryFailure)
        }
    }

    private class InvalidTagException : Exception()
    private class UnsupportedTagException : Exception()

    /**
     * Maps each outcome to an event. A non-MIFARE tag gives UnsupportedTagType; a missing NDEF or
     * an empty time id gives InvalidTag; no matching employee gives UnknownEmployee.
     */
    private suspend fun processTag(tag: Tag, timestamp: ZonedDateTime) {
        val event: Event
        val timeId = try {
            extractTimeIDFromTag(tag)
        } catch (e: UnsupportedTagException) {
            event =
                Event.OnAuthenticationFailure(
                    AuthenticationErrorReason.UnsupportedTagType,
                    timestamp
                )
            mStateMachine.transition(event)
            return
        } catch (e: InvalidTagException) {
            event =
                Event.OnAuthenticationFailure(AuthenticationErrorReason.InvalidTag, timestamp)
            mStateMachine.transition(event)
            return
        }
        /**
         * An empty time id is treated as an invalid tag, so the repository is never queried with
         * it.
         */
        if (timeId == "") {
            event =
                Event.OnAuthenticationFailure(AuthenticationErrorReason.InvalidTag, timestamp)
            mStateMachine.transition(event)
            return
        }
        /**
         * Any exception from the repository lookup is treated as not found, so it is reported as
         * UnknownEmployee.
         */
        val employee: Employee? = try {
            employeeRepository.getByTimeId(timeId)
        } catch (e: Exception) {
            null
        }
        if (employee == null) {
            event =
                Event.OnAuthenticationFailure(AuthenticationErrorReason.UnknownEmployee, timestamp)
            mStateMachine.transition(event)
            return
        }
        mStateMachine.transition(Event.OnAuthenticationSuccess(employee, timestamp))
    }

    /**
     * Reads the time ID from the first NDEF well-known text record of a MIFARE Classic tag.
     */
    private suspend fun extractTimeIDFromTag(tag: Tag): String {
        // Only tags that list MIFARE Classic among their technologies are read. NFC-A tags of any
        // other kind are rejected as unsupported.
        val techList = tag.techList
        if (!techList.contains(MifareClassic::class.java.name)) {
            throw UnsupportedTagException()
        }

        // A MIFARE Classic tag with no NDEF support is treated as invalid rather than unsupported.
        val ndef = Ndef.get(tag)
        if (ndef == null) {
            throw InvalidTagException()
        }

        // connect does blocking I/O, so it is moved onto the IO dispatcher.
        withContext(Dispatchers.IO) {
            ndef.connect()
        }

        // Uses the NDEF message the tag held when it was discovered, so no further read from the
        // tag is made here.
        val records = ndef.cachedNdefMessage.records
        var timeId = ""
        // Only the first well-known text record is used; any records after it are skipped.
        for (r in records) {
            Timber.d("Checking record $r")
            val isWellKnown = r.tnf == NdefRecord.TNF_WELL_KNOWN
            val isTextRecord = Arrays.equals(r.type, NdefRecord.RTD_TEXT)
            if (isWellKnown && isTextRecord) {
                val payload = r.payload
                // The first payload byte is a status byte. Its top bit selects the charset, and
                // its low six bits give the length of the language code.
                val textEncoding =
                    if ((payload[0].toInt() and 128) == 0) "UTF-8" else "UTF-16"
                val languageCodeLength = payload[0].toInt() and 63
                // Worked example: a status byte of 0x02 means UTF-8 with a two-byte language code.
                // The text then starts at offset 3, and its length is the payload size minus 3.
                val text =
                    String(
                        bytes = payload,
                        offset = languageCodeLength + 1,
                        length = payload.size - languageCodeLength - 1,
                        charset = Charset.forName(textEncoding)
                    )
                timeId = text
                break
            }
        }
        // No text record was found, so the tag is rejected as invalid before close is reached.
        if (timeId.isEmpty()) {
            throw InvalidTagException()
        }
        // Errors while closing are ignored, so a time id that was read successfully is still
        // returned.
        try {
            ndef.close()
        } catch (e: Exception) {
        }
        return timeId
    }
}
