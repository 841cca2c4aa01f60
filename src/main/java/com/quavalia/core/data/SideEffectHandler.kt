/*
 * Forwards each state machine transition's side effect back to EmployeeAuthServiceImpl.
 * StartAuthenticators goes to sideEffectStartAuthenticators together with its payload, and
 * StopAuthenticators goes to sideEffectStopAuthenticators.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

internal class SideEffectHandler(private val employeeAuthServiceImpl: EmployeeAuthServiceImpl) :
    (StateMachine.Transition<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>) -> Unit {
    override fun invoke(transition: StateMachine.Transition<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>) {
        // Invalid transitions, where the current state has no handler for the event, are ignored.
        if (transition !is StateMachine.Transition.Valid) return
        // A valid transition without a side effect does nothing.
        val sideEffect = transition.sideEffect ?: return
        when (sideEffect) {
            is EmployeeAuthServiceImpl.SideEffect.StartAuthenticators -> employeeAuthServiceImpl.sideEffectStartAuthenticators(
                sideEffect
            )

            EmployeeAuthServiceImpl.SideEffect.StopAuthenticators -> employeeAuthServiceImpl.sideEffectStopAuthenticators()
        }
    }
}
