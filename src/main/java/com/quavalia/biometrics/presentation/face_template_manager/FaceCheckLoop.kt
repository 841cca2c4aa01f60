/*
 * Runs face verification on the view model's scope, turning each session event into either a state
 * update or a one-shot event sent on channel.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.authenticator.FaceIdentifySession
import com.quavalia.core.domain.face.FaceClipEvent
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Consumes the identify session's events: guidance updates the camera state,
 * an identification is compared with this employee and reported through
 * [channel], and a failed check freezes the camera and reports a failure.
 */
internal fun FaceTemplateManagerViewModel.runFaceCheck(session: FaceIdentifySession) {
    viewModelScope.launch {
        // The loop keeps going until session.events runs out or viewModelScope is cancelled.
        for (event in session.events) {
            when (event) {
                is FaceClipEvent.Guidance -> {
                    _state.update {
                        it.copy(
                            verificationFrameAssessmentResult = event.assessment,
                            verificationExposure = event.exposure,
                            verificationFreezeCamera = event.freezeCamera,
                        )
                    }
                }

                is FaceClipEvent.Identified -> {
                    // The match is by id only, so identifying any other employee is reported as a
                    // failure rather than being ignored.
                    val matched = event.employee.id == employee.id

                    channel.send(
                        element = if (matched) FaceTemplateManagerEvent.OnVerificationSuccess
                        else FaceTemplateManagerEvent.OnVerificationFailure,
                    )

                    // Only an identification stops the check. A Failed event leaves the loop
                    // running, so later events are still handled.
                    stopFaceCheck()
                }

                FaceClipEvent.Failed -> {
                    // The camera is frozen in state before the failure event is sent, so the
                    // frozen flag is already set when the event is received.
                    _state.update { it.copy(verificationFreezeCamera = true) }

                    channel.send(element = FaceTemplateManagerEvent.OnVerificationFailure)
                }
            }
        }
    }
}
