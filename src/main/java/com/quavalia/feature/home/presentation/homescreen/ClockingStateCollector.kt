/*
 * Maps each clocking state snapshot onto the home screen state in a single copy. This covers mode,
 * direction, piecework and weighing totals, and the selected lookups, while keeping the other
 * fields of those nested states.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.ClockingState

import kotlinx.coroutines.flow.FlowCollector

internal class ClockingStateCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<ClockingState> {
    override suspend fun emit(clockingState: ClockingState) {
        // The face verification trigger and NFC prompt are recomputed from the incoming clock mode
        // with the stored authenticators, since only the mode can change here. Nested states are
        // copied, so their fields not taken from clockingState keep their current values.
        viewModel.state = viewModel.state.copy(
            currentMode = clockingState.clockMode,
            clockDirection = clockingState.clockDirection,
            pieceworkState =
                viewModel.state.pieceworkState.copy(
                    currentQuantity = clockingState.pieceworkQuantity,
                    pickerTotal = clockingState.unitPickerTotal,
                    teamTotal = clockingState.unitTeamTotal,
                ),
            weighingState =
                viewModel.state.weighingState.copy(
                    pickerTotal = clockingState.weightPickerTotal,
                    teamTotal = clockingState.weightTeamTotal,
                ),
            lookupState =
                viewModel.state.lookupState.copy(
                    selectedLookup1 = clockingState.lookup1,
                    selectedLookup2 = clockingState.lookup2,
                ),
            showFaceVerificationTrigger = viewModel.checkShowFaceVerificationTrigger(
                clockingState.clockMode,
                viewModel.state.timeAuthenticators,
                viewModel.state.unitAuthenticators,
            ),
            showNfcPrompt = viewModel.checkShowNfcPrompt(
                clockingState.clockMode,
                viewModel.state.timeAuthenticators,
                viewModel.state.unitAuthenticators,
            ),
        )
    }
}
