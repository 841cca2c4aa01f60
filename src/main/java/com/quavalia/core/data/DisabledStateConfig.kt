package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * State config for Disabled, reached after the camera permission check succeeds. It stays here
 * until OnStart or a pause.
 */
internal class DisabledStateConfig(private val impl: FaceAuthenticatorImpl) :
    (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Disabled>) -> Unit {

    override fun invoke(builder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Disabled>) {
        // mState is set again on each entry, so it reads Disabled every time this state is
        // re-entered after a pause.
        builder.onEnter {
            Timber.d("State: $this")
            impl.mState.update { AuthenticatorState.Disabled }
        }
        // A pause drops back to InitialState even before OnStart arrives.
        builder.on<FaceAuthenticatorImpl.Event.OnActivityLifecyclePause> {
            Timber.d("Event: $it")
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.InitialState) }
        }
        builder.on<FaceAuthenticatorImpl.Event.OnStart> {
            Timber.d("Event: $it")
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.Idle) }
        }
    }
}
