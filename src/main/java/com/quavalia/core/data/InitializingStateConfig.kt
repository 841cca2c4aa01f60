/*
 * Configures the Initializing state of the face and NFC authenticator state machines, each of
 * which waits for the outcome of a start-up check. On success the face machine goes to Disabled,
 * while the NFC machine leaves that transition to StartSuccessTransitionFromInitializing. A
 * failure leads to Unsupported, and an activity pause returns to InitialState.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber
import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State

internal class InitializingStateConfig(private val impl: FaceAuthenticatorImpl) :
    (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Initializing>) -> Unit {

    override fun invoke(builder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Initializing>) {
        // The enter action is a separate object holding impl, so this block only wires up
        // transitions.
        builder.onEnter(FaceAuthenticatorImplMStateMachine1_2_1(impl))
        builder.on<FaceAuthenticatorImpl.Event.OnActivityLifecyclePause> {
            Timber.d("Event: $it")
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.InitialState) }
        }
        builder.on<FaceAuthenticatorImpl.Event.OnCameraPermissionCheckSuccess> {
            Timber.d("Event: $it")
            // A granted permission lands in Disabled, not Idle; from Disabled, an OnStart event
            // then moves the machine to Idle.
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.Disabled) }
        }
        builder.on<FaceAuthenticatorImpl.Event.OnCameraPermissionCheckFailure> {
            Timber.d("Event: $it")
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.Unsupported) }
        }
    }
}

internal class NfcInitializingStateConfig(
    private val impl: NfcAuthenticatorImpl
) {
    fun StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Initializing>.onStateDefinition() {
        onEnter(OnInitializingEnter(impl))

        // Passes this builder so the handler object can call transitionTo, which needs the builder
        // as its receiver.
        on<Event.OnNfcReaderModeStartSuccess>(StartSuccessTransitionFromInitializing(this))

        on<Event.OnNfcReaderModeStartFailed> {
            Timber.d("Event: $it")
            transitionTo(State.Unsupported)
        }

        on<Event.OnActivityLifecyclePause> {
            // The new InitialState keeps the activity carried by the pause event.
            Timber.d("Event: $it")
            // Listen to lifecycle events
            transitionTo(
                State.InitialState(
                    it.activity
                )
            )
        }
    }

}
