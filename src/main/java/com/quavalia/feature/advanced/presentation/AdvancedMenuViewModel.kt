/*
 * Runs an advanced settings menu screen. Four repository setting flows are collected on IO and
 * merged into one Compose state object on the main thread, and the build type decides whether
 * development options show. The screen sends actions through onAction. Opening the menu either
 * navigates at once or opens a PIN prompt, and a submitted PIN is checked against the stored one.
 * Navigation and wrong-PIN results go out as one-time events through a rendezvous channel, not
 * through state.
 */
package com.quavalia.feature.advanced.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

class AdvancedMenuViewModel(
    settingRepository: SettingRepository,
    getDeviceInfoUseCase: GetDeviceInfoUseCase
) : ViewModel() {
    /**
     * Rendezvous channel: each send suspends in its launched coroutine until a collector receives
     * it, and receiveAsFlow hands each event to a single collector.
     */
    private val eventChannel = Channel<AdvancedMenuEvent>()
    val events: Flow<AdvancedMenuEvent> = eventChannel.receiveAsFlow()

    var state by mutableStateOf(AdvancedMenuState())
        private set

    init {
        // Each collector switches to Main before its copy-and-assign, so the four
        // read-modify-write updates of state run one at a time on one thread. The weighing flag
        // sets two fields at once.
        settingRepository.getBooleanSettingAsFlow(SettingId.WeighingEnabled)
            .flowOn(Dispatchers.IO)
            .onEach { useBluetoothWeighing ->
                withContext(Dispatchers.Main) {
                    state = state.copy(
                        isBluetoothOptionsAvailable = useBluetoothWeighing,
                        isWeighingOptionsAvailable = useBluetoothWeighing,
                    )
                }
            }
            .launchIn(viewModelScope)

        settingRepository.getBooleanSettingAsFlow(SettingId.SupervisorFeaturesEnabled)
            .flowOn(Dispatchers.IO)
            .onEach { isSupervisorFeaturesEnabled ->
                withContext(Dispatchers.Main) {
                    state = state.copy(isMenuAvailable = isSupervisorFeaturesEnabled)
                }
            }
            .launchIn(viewModelScope)

        settingRepository.getBooleanSettingAsFlow(SettingId.SupervisorFeaturesLocked)
            .flowOn(Dispatchers.IO)
            .onEach { isSupervisorFeaturesLocked ->
                withContext(Dispatchers.Main) {
                    state = state.copy(isMenuLocked = isSupervisorFeaturesLocked)
                }
            }
            .launchIn(viewModelScope)

        settingRepository.getStringSettingAsFlow(SettingId.SupervisorPin)
            .flowOn(Dispatchers.IO)
            .onEach { supervisorPin ->
                withContext(Dispatchers.Main) {
                    state = state.copy(menuPin = supervisorPin)
                }
            }
            .launchIn(viewModelScope)

        val buildType = getDeviceInfoUseCase.getBuildType()
        // Only an exact match with one of the two listed strings enables development options. Any
        // other build type leaves the flag false.
        state = state.copy(
            isDevelopmentOptionsAvailable = arrayOf(
                "environmentDevelopment",
                "environmentTesting"
            ).contains(buildType)
        )
    }

    fun onAction(action: AdvancedMenuAction) {
        when (action) {
            is AdvancedMenuAction.AttemptUnlock -> onAttemptUnlock(action.pin)
            AdvancedMenuAction.CancelUnlock -> onCancelUnlock()
            AdvancedMenuAction.OpenAdvancedMenu -> onOpenAdvancedMenu()
        }
    }

    private fun onAttemptUnlock(pin: String) {
        // The prompt closes before the comparison, so it closes for right and wrong PINs alike.
        // After a wrong PIN the user must open the menu again to retry.
        state = state.copy(isPinPromptOpen = false)
        if (pin == state.menuPin) {
            viewModelScope.launch {
                eventChannel.send(AdvancedMenuEvent.OnNavigateToAdvancedSettings)
            }
        } else {
            viewModelScope.launch {
                eventChannel.send(AdvancedMenuEvent.OnPinEntryIncorrect)
            }
        }

    }

    private fun onCancelUnlock() {
        state = state.copy(isPinPromptOpen = false)
    }

    private fun onOpenAdvancedMenu() {
        viewModelScope.launch {
            // With supervisor features disabled, the tap is only logged. No event is sent and
            // state does not change.
            if (state.isMenuAvailable.not()) {
                Timber.d("Supervisor features disabled")
                return@launch
            }

            // For example, locked false with an empty PIN navigates directly. Locked true with an
            // empty PIN still prompts, and then only an empty entry matches.
            val shouldPromptForPin = (state.isMenuLocked || state.menuPin.isNotEmpty())

            if (shouldPromptForPin.not()) {
                Timber.d("Supervisor features not locked")
                eventChannel.send(AdvancedMenuEvent.OnNavigateToAdvancedSettings)
            } else {
                Timber.d("Prompting for supervisor pin")
                state = state.copy(isPinPromptOpen = true)
            }
        }
    }
}
