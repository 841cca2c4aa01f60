/*
 * Receives authentication method codes as integers, converts each to a domain value and stores it
 * as timeAuthenticators in the home screen state. It also recomputes whether the face verification
 * trigger and the NFC prompt should show. The state is read and written on the main dispatcher.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class AuthenticationMethodCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(method: Int) {
        withContext(Dispatchers.Main) {
            val newMethod = method.toEmployeeAuthenticationMethod()
            // Both checks take newMethod rather than state.timeAuthenticators, because state still
            // holds the old method until this copy is assigned.
            viewModel.state = viewModel.state.copy(
                timeAuthenticators = newMethod,
                showFaceVerificationTrigger = viewModel.checkShowFaceVerificationTrigger(
                    viewModel.state.currentMode,
                    newMethod,
                    viewModel.state.unitAuthenticators,
                ),
                showNfcPrompt = viewModel.checkShowNfcPrompt(
                    viewModel.state.currentMode,
                    newMethod,
                    viewModel.state.unitAuthenticators,
                ),
            )
        }
    }
}
