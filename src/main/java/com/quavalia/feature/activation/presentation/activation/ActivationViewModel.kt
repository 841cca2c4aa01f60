/*
 * Drives device activation from a scanned payload or, on a managed device, from the MDM
 * provisioning config. Scans and debug broadcast payloads go through activate, which classifies
 * them and dispatches to the RC, DD Connect, offline or error branch; the RC and managed V1
 * branches share login, which writes the session. Results reach the UI as one-shot events over a
 * channel, while the Compose state holds the two busy flags that block repeat work and show
 * progress. Managed activation starts from init, before any scan, and first waits for the MDM
 * provider to connect.
 */
package com.quavalia.feature.activation.presentation.activation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.ProvisioningStore
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV1
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV2
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import com.quavalia.core.domain.util.Result
import com.quavalia.core.presentation.ui.UiText
import com.quavalia.core.presentation.ui.asUiText
import com.quavalia.feature.activation.domain.ActivationRepository
import com.quavalia.feature.activation.domain.ScannedPayload
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Compared with getBuildType(); only a build reporting exactly this value subscribes to debug
 * activation payloads.
 */
private const val DEBUG_HOOKS_BUILD_TYPE = "environmentDevelopment"

/**
 * Activates the device from a scanned QR payload (RC token, DD Connect code or RC offline blob),
 * or from the MDM provisioning config on a managed device, and stores what the backend returns.
 */
class ActivationViewModel(
    private val activationRepository: ActivationRepository,
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val sessionStorage: SessionStorage,
    private val provisioningStore: ProvisioningStore,
    private val mdmProviderAdapter: MDMProviderAdapter,
    private val eventBus: EventBus,
) : ViewModel() {

    /**
     * Compose snapshot state observed by the screen; only this class replaces it, each time
     * through copy so the other flag is kept.
     */
    var state by mutableStateOf(ActivationState())
        private set

    /**
     * Default rendezvous capacity: send suspends until the screen collects, so the sending
     * coroutine waits rather than dropping an event.
     */
    private val eventChannel = Channel<ActivationEvent>()
    val events: Flow<ActivationEvent> = eventChannel.receiveAsFlow()

    init {
        // Runs once per ViewModel instance, at construction, without waiting for any user action.
        if (activationRepository.isManagedDevice()) {
            activateManagedDevice()
        }

        // Activation payloads from the debug broadcast are taken only in the development build.
        if (getDeviceInfoUseCase.getBuildType() == DEBUG_HOOKS_BUILD_TYPE) {
            // The collection lives as long as viewModelScope; each debug payload goes through
            // activate and is therefore dropped while another activation runs.
            viewModelScope.launch {
                eventBus.events
                    .filterIsInstance<AppEvent.DebugActivationPayload>()
                    .collect { event -> activate(event.payload) }
            }
        }
    }

    fun onAction(action: ActivationAction) {
        when (action) {
            is ActivationAction.QrScanned -> {
                // A failed scan carries the error message in value; it is only logged and the
                // screen gets no event.
                if (action.result.success) {
                    activate(action.result.value)
                } else {
                    Timber.e("QR scan failed: ${action.result.value}")
                }
            }
        }
    }

    /**
     * One payload at a time: scans arriving while an activation runs are ignored.
     */
    private fun activate(rawPayload: String) {
        // Check and set happen on the caller's thread before launch, so a scan arriving while the
        // coroutine runs sees the flag and returns.
        if (state.isActivating) return
        state = state.copy(isActivating = true)

        viewModelScope.launch {
            // classify does not suspend; the when covers every ScannedPayload subtype, so adding
            // one breaks compilation here.
            when (val payload = activationRepository.classify(rawPayload)) {
                is ScannedPayload.RcV2 -> activateRc(payload.token)
                is ScannedPayload.DdConnect -> activateDdConnect(payload)
                is ScannedPayload.RcOffline -> {
                    // performOfflineActivation returns nothing to check, so success is sent as
                    // soon as it returns.
                    activationRepository.performOfflineActivation(payload.token)
                    eventChannel.send(ActivationEvent.ActivationSuccess)
                }
                ScannedPayload.Unrecognized -> {
                    eventChannel.send(
                        ActivationEvent.ActivationError(UiText.DynamicString("Unrecognised activation code"))
                    )
                }
            }
            // Reset after every branch, error ones included, so the next scan is accepted; because
            // send suspends, this runs only once the branch's event has been received.
            state = state.copy(isActivating = false)
        }
    }

    /**
     * RC: exchange the token for the device configuration and credentials, then log in with them.
     */
    private suspend fun activateRc(token: String) {
        // A null result means no device info; the token is then never sent to the backend.
        val deviceInfo = getDeviceInfoUseCase.execute()
        if (deviceInfo == null) {
            eventChannel.send(ActivationEvent.ActivationError(UiText.DynamicString("Device information unavailable")))
            return
        }
        // On success, result.data carries both the credentials used to log in and the device
        // configuration that login stores.
        when (val result = activationRepository.activateDevice(token, deviceInfo)) {
            is Result.Error -> eventChannel.send(ActivationEvent.ActivationError(result.error.asUiText()))
            is Result.Success -> {
                // login sends its own error event when it returns false, so only success is sent
                // here.
                if (login(result.data.credentials, result.data.device, DeviceType.Unmanaged)) {
                    eventChannel.send(ActivationEvent.ActivationSuccess)
                }
            }
        }
    }

    /**
     * DD Connect: enrol with the code. The backend kind is fixed when the app starts, so the app
     * must restart to use it.
     */
    private suspend fun activateDdConnect(payload: ScannedPayload.DdConnect) {
        // Only the device type is written on success; the session is not set up in this branch,
        // and the event tells the screen a restart is needed.
        when (val result = activationRepository.activateDdConnect(payload.baseUrl, payload.code)) {
            is Result.Error -> eventChannel.send(ActivationEvent.ActivationError(result.error.asUiText()))
            is Result.Success -> {
                sessionStorage.setDeviceType(DeviceType.Unmanaged)
                eventChannel.send(ActivationEvent.ProvisionedRestartRequired)
            }
        }
    }

    /**
     * Logs in with [credentials] and stores the session; false (with an error event) when the login
     * is refused.
     */
    private suspend fun login(
        credentials: DeviceCredentials,
        configuration: DeviceConfiguration?,
        deviceType: DeviceType,
    ): Boolean {
        // On success, result.data is the session token.
        return when (val result = activationRepository.performLogin(credentials.username, credentials.password)) {
            is Result.Error -> {
                eventChannel.send(ActivationEvent.ActivationError(result.error.asUiText()))
                false
            }
            is Result.Success -> {
                // Managed V1 passes null, so no configuration is written for managed logins.
                if (configuration != null) {
                    sessionStorage.setConfiguration(configuration)
                }
                sessionStorage.setCredentials(credentials)
                sessionStorage.setSessionToken(result.data)
                sessionStorage.setDeviceType(deviceType)
                // Both the RC and managed V1 logins mark the backend as RC.
                provisioningStore.setBackendKind(BackendKind.RC)
                // Posted after all session fields are written, so listeners reacting to it read
                // the new credentials, token and type.
                eventBus.post(AppEvent.OnlineActivation)
                true
            }
        }
    }

    /**
     * Managed device: waits for the MDM provider, then activates from its provisioning config
     * (V1: RC credentials, V2: DD Connect tokens).
     */
    private fun activateManagedDevice() {
        // Set before launch, so the flag is already true when the screen first reads state.
        state = state.copy(isActivatingMDM = true)
        viewModelScope.launch {
            // Suspends until connected emits true, then stops collecting; if it never does, the
            // coroutine waits until the ViewModel is cleared and isActivatingMDM stays true.
            mdmProviderAdapter.connected.first { it }
            when (val config = activationRepository.getManagedProvisioningConfig()) {
                is DeviceProvisioningConfigV1 -> {
                    val credentials = activationRepository.getManagedCredentials()
                    // Missing credentials fall through with no error event; a refused login falls
                    // through after login has sent one.
                    if (credentials != null && login(credentials, null, DeviceType.Managed)) {
                        eventChannel.send(ActivationEvent.ActivationSuccess)
                        // Returning skips the reset below, so isActivatingMDM stays true after
                        // success.
                        return@launch
                    }
                }
                is DeviceProvisioningConfigV2 -> {
                    // Nothing is returned to check; the device type is recorded as Managed and a
                    // restart requested, again leaving isActivatingMDM set.
                    activationRepository.provisionDdManaged(config)
                    sessionStorage.setDeviceType(DeviceType.Managed)
                    eventChannel.send(ActivationEvent.ProvisionedRestartRequired)
                    return@launch
                }
                null -> eventChannel.send(
                    ActivationEvent.ActivationError(UiText.DynamicString("No provisioning configuration"))
                )
            }
            // Reached only on the failure paths: a null config or a V1 activation that did not log
            // in.
            state = state.copy(isActivatingMDM = false)
        }
    }
}
