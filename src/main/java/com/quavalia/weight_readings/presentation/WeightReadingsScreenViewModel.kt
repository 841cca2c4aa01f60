/*
 * Keeps the screen state in step with the weighing service: a coroutine in the view model's scope
 * copies each reading's gross, net and tare into state, while onAction starts monitoring on
 * lifecycle enter and stops it on leave.
 */
package com.quavalia.weight_readings.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavalia.core.domain.weighing.WeighingService

import kotlinx.coroutines.launch

class WeightReadingsScreenViewModel(private val weighingService: WeighingService): ViewModel() {
    /**
     * Compose observes this state, so each reassignment recomposes the screen; only this class can
     * write it.
     */
    var state by mutableStateOf(WeightReadingsScreenState())
        private set

    init {
        // Mirror every weight reading from the weighing service into the screen state
        viewModelScope.launch {
            weighingService.monitoringState.collect {
                state = state.copy(
                    grossWeight = it.state.gross,
                    netWeight = it.state.nett,
                    tareWeight = it.state.tare
                )
            }
        }
    }

    fun onAction(action: WeightReadingsScreenAction) {
        when(action) {
            WeightReadingsScreenAction.LifecycleLeave -> {
                weighingService.stopMonitoring()
            }

            WeightReadingsScreenAction.LifecycleEnter -> {
                weighingService.startMonitoring()
            }
        }
    }
}
