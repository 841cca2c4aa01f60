/*
 * Routes face clip events. Guidance updates the shown assessment, exposure and camera freeze, an
 * identification may clock the employee through the clocking service, and a failure freezes the
 * camera.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.writesClock

import kotlinx.coroutines.flow.FlowCollector

internal class FaceClipEventCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<FaceClipEvent> {
    override suspend fun emit(event: FaceClipEvent) {
        when (event) {
            is FaceClipEvent.Guidance ->
                viewModel.state = viewModel.state.copy(
                    faceVerificationFrameAssessmentResult = event.assessment,
                    faceExposure = event.exposure,
                    faceFreezeCamera = event.freezeCamera,
                )

            is FaceClipEvent.Identified -> {
                // Only signals that write a clock record clock the identified employee.
                if (writesClock(event.signal)) viewModel.clockingService.clockIdentifiedEmployee(event.employee, event.timestamp)
            }

            // Failed only sets faceFreezeCamera, so the assessment and exposure from the last
            // guidance event stay in state.
            FaceClipEvent.Failed ->
                viewModel.state = viewModel.state.copy(faceFreezeCamera = true)
        }
    }
}
