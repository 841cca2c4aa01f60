/*
 * Models what a face clip reports: an identified employee with its clock signal and time, a bare
 * failure, or per-frame guidance with an optional exposure target and a camera-freeze flag.
 */
package com.quavalia.core.domain.face

import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

sealed interface FaceClipEvent {
    data class Identified(
        val employee: Employee,
        val signal: ClockSignal,
        val timestamp: ZonedDateTime,
    ) : FaceClipEvent

    data object Failed : FaceClipEvent

    data class Guidance(
        val assessment: FaceVerificationFrameAssessmentResult,
        val exposure: FaceExposureTarget?,
        val freezeCamera: Boolean,
    ) : FaceClipEvent
}
