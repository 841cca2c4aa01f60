/*
 * Outcomes of checking a verification frame; only ShowPrompt and Warning carry data, a lean prompt
 * or the warning to display.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.face.LeanPrompt

sealed interface FaceVerificationFrameAssessmentResult {
    data object Idle : FaceVerificationFrameAssessmentResult
    data object Collecting : FaceVerificationFrameAssessmentResult
    data class ShowPrompt(val prompt: LeanPrompt) : FaceVerificationFrameAssessmentResult
    data class Warning(val reason: ShownFaceWarning) : FaceVerificationFrameAssessmentResult
    data object OnePersonHint : FaceVerificationFrameAssessmentResult
    data object HoldSameEmployee : FaceVerificationFrameAssessmentResult
}
