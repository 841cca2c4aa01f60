/*
 * Configures the Idle states of two different Tinder state machines. IdleStateDefinition sets up
 * the employee auth service's Idle with an entry action and two clock-mode transitions, each in
 * its own class that receives the same builder. FaceIdleStateDefinition sets up the face
 * authenticator's Idle inline. It publishes AuthenticatorState.Idle on entry and routes pause,
 * stop, registration and verification events.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.RegistrationState
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class IdleStateDefinition(private val service: EmployeeAuthServiceImpl) : (StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.Idle>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.Idle>) {
        builder.onEnter(IdleOnEnterAction(service))
        // The builder is handed to each transition so it can call the builder's transitionTo. The
        // service supplies the authenticator list, which is read when the event arrives rather
        // than when the graph is built.
        builder.on<EmployeeAuthServiceImpl.Event.OnEnterTimeBasedClockMode>(
            IdleTimeClockModeTransition(
                builder,
                service
            )
        )
        builder.on<EmployeeAuthServiceImpl.Event.OnEnterUnitBasedClockMode>(
            IdleUnitClockModeTransition(
                builder,
                service
            )
        )
    }
}

class FaceIdleStateDefinition(
    private val faceAuthenticatorImpl: FaceAuthenticatorImpl
) : (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Idle>) -> Unit {
    override fun invoke(stateDefinition: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Idle>) {
        with(stateDefinition) {
            onEnter {
                Timber.d("State: $this")
                faceAuthenticatorImpl.mState.update { AuthenticatorState.Idle }
            }

            on<Event.OnActivityLifecyclePause> {
                Timber.d("Event: $it")
                // Pausing the activity drops back to InitialState instead of staying in Idle.
                transitionTo(State.InitialState)
            }

            on<Event.OnStop> {
                Timber.d("Event: $it")
                // OnStop while already Idle is accepted and targets Idle again instead of being
                // left unhandled.
                transitionTo(State.Idle)
            }

            on<Event.OnBeginRegisterCapture> {
                Timber.d("Event: $it")
                // Registration begins with a new RegistrationState that holds only the employee
                // from the event.
                transitionTo(State.RegistrationCaptureInProgress(RegistrationState(it.employee)))
            }

            on<Event.OnBeginVerifyCapture> {
                Timber.d("Event: $it")
                // The event's ignoreUnknownFaces flag is carried into the verification state.
                transitionTo(State.VerificationCaptureInProgress(it.ignoreUnknownFaces))
            }
        }
    }
}
