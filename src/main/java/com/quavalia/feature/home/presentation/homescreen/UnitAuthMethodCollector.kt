/*
 * Stores each emitted unit authentication method in the home screen state and recomputes the NFC
 * prompt and face verification trigger flags. It uses the current mode and the unit
 * authenticators, on the main thread.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// A class that handles the collection of unit authentication method.
class UnitAuthMethodCollector(
    private val viewModel: HomeScreenViewModel
) : FlowCollector<Int> {
    override suspend fun emit(authMethodInt: Int) {
        withContext(Dispatchers.Main) {
            // The integer is converted once, so the stored field and both checks get the same
            // method.
            val newAuthMethod = authMethodInt.toEmployeeAuthenticationMethod()
            // A single assignment sets all three fields, so the new method never appears with
            // stale flags.
            viewModel.state = viewModel.state.copy(
                unitAuthMethod = newAuthMethod,
                showNfcPrompt = viewModel.checkShowNfcPrompt(
                    viewModel.state.currentMode,
                    newAuthMethod,
                    viewModel.state.unitAuthenticators
                ),
                showFaceVerificationTrigger = viewModel.checkShowFaceVerificationTrigger(
                    viewModel.state.currentMode,
                    newAuthMethod,
                    viewModel.state.unitAuthenticators
                )
            )
        }
    }
}
