/*
 * Routes each registration service state into the view model. Registering is written straight into
 * shared state together with its frame assessment. Processing, success and failure are passed to
 * mRegistrationStateMachine as events, and NotRegistering clears the registration field. Only
 * Registering and NotRegistering change _state directly here.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RegistrationStateCollector(private val viewModel: FaceTemplateManagerViewModel) :
    FlowCollector<FaceRegistrationServiceState> {
    override suspend fun emit(state: FaceRegistrationServiceState) {
        when (state) {
            is FaceRegistrationServiceState.Registering -> {
                // The state and its assessment are stored in one update, so readers never see one
                // without the other.
                viewModel._state.update {
                    it.copy(
                        registrationState = state,
                        registrationFrameAssessmentResult = state.assessment,
                    )
                }
            }

            is FaceRegistrationServiceState.ProcessingRegistration -> {
                // Outcome states are not copied into _state here. The state machine decides what
                // the resulting transition does.
                viewModel.mRegistrationStateMachine.transition(
                    event = FaceTemplateManagerViewModel.RegistrationEvent.OnCaptureProcessing,
                )
            }

            is FaceRegistrationServiceState.Success -> {
                viewModel.mRegistrationStateMachine.transition(
                    event = FaceTemplateManagerViewModel.RegistrationEvent.OnCaptureSuccess(
                        templateId = state.templateId,
                    ),
                )
            }

            is FaceRegistrationServiceState.Failure -> {
                viewModel.mRegistrationStateMachine.transition(
                    event = FaceTemplateManagerViewModel.RegistrationEvent.OnCaptureFailure(
                        reason = state.reason,
                    ),
                )
            }

            is FaceRegistrationServiceState.NotRegistering -> {
                // Clears registration but leaves registrationFrameAssessmentResult at its last value.
                viewModel._state.update {
                    it.copy(registrationState = null)
                }
            }
        }
    }
}
