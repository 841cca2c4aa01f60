/*
 * Logs each clocking service state, stores it in the home screen state, then calls the view model
 * handler that matches its subtype.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.ClockingServiceState

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class ClockingServiceStateCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<ClockingServiceState> {
    override suspend fun emit(clockingServiceState: ClockingServiceState) {
        Timber.d("Clocking service state update: $clockingServiceState")
        // The state is stored before any handler runs, so each handler already sees the new
        // clockingServiceState.
        viewModel.state = viewModel.state.copy(clockingServiceState = clockingServiceState)

        // Idle only updates the stored state. Weighing and WeightReady pass their inner state to
        // their handlers, and the other cases call handlers with no arguments.
        when (clockingServiceState) {
            is ClockingServiceState.Idle -> {}
            is ClockingServiceState.Weighing -> viewModel.onClockingServiceWeighing(clockingServiceState.state)
            is ClockingServiceState.WeightReady -> viewModel.onClockingServiceWeightReady(clockingServiceState.state)
            is ClockingServiceState.ProcessingClockingAttempt -> viewModel.onClockingServiceProcessingClockAttempt()
            is ClockingServiceState.SuccessfulClock -> viewModel.onClockingServiceSuccessfulClock()
            is ClockingServiceState.UnsuccessfulClock -> viewModel.onClockingServiceUnsuccessfulClock()
        }
    }
}
