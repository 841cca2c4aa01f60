/*
 * Maps each emitted integer to a time authentication method and stores it in the home screen
 * state. In the same state copy it recomputes the NFC prompt and face verification trigger flags
 * from the current mode, the time authenticators and the new method, all on the main thread.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// This class is a collector for time authentication method data.
class TimeAuthMethodCollector(
    private val viewModel: HomeScreenViewModel
) : FlowCollector<Int> {
    override suspend fun emit(authMethodInt: Int) {
        withContext(Dispatchers.Main) {
            val timeAuthMethod = authMethodInt.toEmployeeAuthenticationMethod()
            // Both checks read the state from before this assignment, so only the method they are
            // passed is new.
            viewModel.state = viewModel.state.copy(
                timeAuthMethod = authMethodInt.toEmployeeAuthenticationMethod(),
                showNfcPrompt = viewModel.checkShowNfcPrompt(
                    viewModel.state.currentMode,
                    viewModel.state.timeAuthenticators,
                    timeAuthMethod
                ),
                showFaceVerificationTrigger = viewModel.checkShowFaceVerificationTrigger(
                    viewModel.state.currentMode,
                    viewModel.state.timeAuthenticators,
                    timeAuthMethod
                )
            )
        }
    }
}
