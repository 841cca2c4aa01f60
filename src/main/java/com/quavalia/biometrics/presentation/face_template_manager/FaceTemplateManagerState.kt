/*
 * Immutable screen state for viewing, registering, verifying and deleting one employee's face
 * template. It groups the stored template, dialog flags, camera settings and the progress of face
 * registration and verification in one value, so a change means a new value, usually made with
 * copy.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import com.quavalia.core.domain.authenticator.FaceRegistrationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.face.FaceExposureTarget

/**
 * Only employee has no default. A new state starts with no template, dialogs closed, the front
 * camera, flash off, registration Idle and Waiting, and verification Idle. registrationState can
 * hold only the Registering variant, or null.
 */
data class FaceTemplateManagerState(
    val employee: Employee,
    val faceTemplate: AuthenticationTemplate? = null,
    val isDeleteConfirmationDialogOpen: Boolean = false,
    val error: String? = null,
    val cameraDirection: String = "front",
    val flashEnabled: Boolean = false,
    val isVerificationDialogOpen: Boolean = false,
    val isRegistrationInProgress: Boolean = false,
    val registrationProcessState: RegistrationProcessState = RegistrationProcessState.Idle,
    val registrationState: FaceRegistrationServiceState.Registering? = null,
    val registrationFrameAssessmentResult: FaceRegistrationFrameAssessmentResult = FaceRegistrationFrameAssessmentResult.Waiting,
    val verificationFrameAssessmentResult: FaceVerificationFrameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,
    val verificationExposure: FaceExposureTarget? = null,
    val verificationFreezeCamera: Boolean = false,
)
