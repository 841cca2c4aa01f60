/*
 * Holds the immutable employees screen state: camera settings, loading and dialog flags, and face
 * identification progress.
 */
package com.quavalia.feature.employees.presentation

import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.face.FaceExposureTarget

data class EmployeesScreenState(
    val cameraDirection: String = "front",
    val flashEnabled: Boolean = false,
    val isLoading: Boolean = false,
    val isFaceIdentifyDialogOpen: Boolean = false,

    val frameAssessmentResult: FaceVerificationFrameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,
    val faceExposure: FaceExposureTarget? = null,
    val faceFreezeCamera: Boolean = false,
    val biometricsEnabled: Boolean = false,
)
