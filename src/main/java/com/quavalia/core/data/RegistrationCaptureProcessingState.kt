/*
 * Defines the processing step of registration. On entry it publishes RegistrationCaptureProcessing
 * to the authenticator's observable state. It then launches a coroutine on the authenticator's
 * scope to store the employee face registration data held in the state. The store success and
 * failure events move the machine to the matching result state, and an activity pause returns it
 * to InitialState.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.Event.OnActivityLifecyclePause
import com.quavalia.core.data.FaceAuthenticatorImpl.Event.OnEmployeeFaceRegistrationDataStoreFailure
import com.quavalia.core.data.FaceAuthenticatorImpl.Event.OnEmployeeFaceRegistrationDataStoreSuccess
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

internal class RegistrationCaptureProcessingState(
    private val authenticator: FaceAuthenticatorImpl
) : (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureProcessing>) -> Unit {

    override operator fun invoke(
        state : StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureProcessing>
    ) {
        state.onEnter {
            // This is kept in a named value because inside launch, this would refer to the
            // coroutine scope and not to the entered state.
            val processing = this
            Timber.d("State: $processing")
            // update sets the flow's value atomically and does not read the previous value.
            authenticator.mState.update { AuthenticatorState.RegistrationCaptureProcessing }
            // The store runs in a coroutine, so onEnter returns without waiting for it to finish.
            authenticator.mScope.launch {
                authenticator.storeEmployeeFaceRegistrationData(processing.state)
            }
        }
        state.on<OnActivityLifecyclePause> { event ->
            Timber.d("Event: $event")
            // A pause leaves processing and goes back to the starting state instead of to a result
            // state.
            with(state) { this@on.transitionTo(State.InitialState) }
        }
        state.on<OnEmployeeFaceRegistrationDataStoreSuccess> { event ->
            Timber.d("Event: $event")
            with(state) { this@on.transitionTo(State.RegistrationCaptureSuccess) }
        }
        state.on<OnEmployeeFaceRegistrationDataStoreFailure> { event ->
            Timber.d("Event: $event")
            with(state) { this@on.transitionTo(State.RegistrationCaptureFailure) }
        }
    }

}
