/*
 * Turns an emitted integer identification method into an auth method and recomputes the NFC prompt
 * and face verification trigger flags that depend on it.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * @param model The HomeScreenViewModel instance.
 */
class MonitorSettingsMethodCollector(private val model: HomeScreenViewModel) :
    FlowCollector<Int> {
    override suspend fun emit(identificationMethod: Int) = withContext(Dispatchers.Main) {
        // Both checks get this new method but read the current mode and authenticators from the
        // state as it was before this copy is assigned.
        val newMethod = identificationMethod.toEmployeeAuthenticationMethod()
        // All three fields are set in one assignment, so the state never holds the new method
        // alongside stale prompt or trigger flags.
        model.state = model.state.copy(
            authMethod = identificationMethod.toEmployeeAuthenticationMethod(),
            showNfcPrompt = model.checkShowNfcPrompt(
                authGroup = model.state.currentMode,
                authenticators = model.state.timeAuthenticators,
                authMethod = newMethod
            ),
            showFaceVerificationTrigger = model.checkShowFaceVerificationTrigger(
                authGroup = model.state.currentMode,
                authenticators = model.state.timeAuthenticators,
                authMethod = newMethod
            )
        )
    }
}
