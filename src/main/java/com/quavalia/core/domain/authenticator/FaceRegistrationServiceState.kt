/*
 * Models the registration lifecycle as states: idle, registering toward a target pose, processing,
 * then either a template id on success or a failure reason.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.face.FaceExposureTarget

sealed interface FaceRegistrationServiceState {
    data object NotRegistering : FaceRegistrationServiceState
    /**
     * A new Registering state starts at the Waiting assessment with no exposure target unless the
     * caller supplies them.
     */
    data class Registering(
        val employee: Employee,
        val targetProfile: FaceRegistrationTargetProfile,
        val assessment: FaceRegistrationFrameAssessmentResult = FaceRegistrationFrameAssessmentResult.Waiting,
        val exposure: FaceExposureTarget? = null,
    ) : FaceRegistrationServiceState
    data object ProcessingRegistration : FaceRegistrationServiceState
    data class Success(val templateId: Long) : FaceRegistrationServiceState
    data class Failure(val reason: FaceRegistrationCaptureFailureReason) : FaceRegistrationServiceState
}
