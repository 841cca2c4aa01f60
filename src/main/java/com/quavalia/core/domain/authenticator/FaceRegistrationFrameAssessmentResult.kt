/*
 * Three outcomes of assessing a registration frame, stored in the Registering state's assessment
 * field.
 */
package com.quavalia.core.domain.authenticator

sealed interface FaceRegistrationFrameAssessmentResult {
    data object Waiting : FaceRegistrationFrameAssessmentResult
    data object OnePerson : FaceRegistrationFrameAssessmentResult
    data object Tracking : FaceRegistrationFrameAssessmentResult
}
