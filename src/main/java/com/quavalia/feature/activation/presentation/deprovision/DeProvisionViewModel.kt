/*
 * Drives a de-provisioning screen through Compose-observable state plus a one-shot event stream.
 * On creation it mirrors the unsynced-clock count into state for as long as the view model lives.
 * Actions open or close a confirmation dialog, and confirming runs de-provisioning and then emits
 * an event.
 */
package com.quavalia.feature.activation.presentation.deprovision

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.usecases.DeProvisionDeviceUseCase
import com.quavalia.core.domain.usecases.ObserveUnsyncedClockCountUseCase

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class DeProvisionViewModel(
    observeUnsyncedClockCount: ObserveUnsyncedClockCountUseCase,
    private val deProvisionDeviceUseCase: DeProvisionDeviceUseCase,
) : ViewModel() {
    var state by mutableStateOf(DeProvisionState())
        private set

    /**
     * A default Channel has no buffer, so each send suspends until a collector takes the event,
     * and receiveAsFlow hands each event to only one collector.
     */
    private val channel = Channel<DeProvisionEvent>()
    val events: Flow<DeProvisionEvent> = channel.receiveAsFlow()

    init {
        viewModelScope.launch {
            // Any value other than Loaded, such as a pending one, shows as a count of zero.
            observeUnsyncedClockCount.execute().collect { loadable ->
                val count = if (loadable is Loadable.Loaded) loadable.value else 0
                state = state.copy(unsyncedCount = count)
            }
        }
    }

    fun onAction(action: DeProvisionAction) {
        when (action) {
            DeProvisionAction.Request -> state = state.copy(isConfirmDialogOpen = true)
            DeProvisionAction.Dismiss -> state = state.copy(isConfirmDialogOpen = false)
            DeProvisionAction.Confirm -> viewModelScope.launch {
                // The dialog closes and the working flag is set before the suspending call, so the
                // UI shows progress while it runs.
                state = state.copy(isConfirmDialogOpen = false, isWorking = true)
                deProvisionDeviceUseCase.deProvision()
                state = state.copy(isWorking = false)
                // The event is sent only after the working flag clears.
                channel.send(DeProvisionEvent.Deprovisioned)
            }
        }
    }
}
