package com.quavalia.core.data

import com.quavalia.core.data.face.FaceMeasurement
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.face.EnrolmentFailure
import com.quavalia.core.domain.face.EnrolmentQualityIssue
import com.quavalia.core.domain.face.enrolmentQualityIssue
import com.quavalia.core.domain.face.isEnrolmentSpoof
import com.quavalia.core.domain.face.medianOf

import java.util.Locale

import kotlin.math.abs

private const val EMPTY_POLL_MS = 20L

/** Yaw/pitch in degrees that a pose step has to reach, or stay within for centred steps. */
private const val SCRIPT_POSE_DEGREES = 15f

/**
 * Centred steps need both yaw and pitch within ±15°. Directional steps check only their own axis.
 * For example, yaw −20° with pitch 30° meets TurnLeft.
 */
private fun poseMet(step: ScriptStep, measurement: FaceMeasurement): Boolean = when (step) {
    ScriptStep.FaceDevice,
    ScriptStep.CenterAfterLeft,
    ScriptStep.CenterAfterRight -> {
        abs(measurement.yawDegrees) <= SCRIPT_POSE_DEGREES &&
            abs(measurement.pitchDegrees) <= SCRIPT_POSE_DEGREES
    }
    // The bounds are inclusive, so a yaw of exactly −15° meets both TurnLeft and the centred steps
    // when the pitch is small.
    ScriptStep.TurnLeft ->
        measurement.yawDegrees <= -SCRIPT_POSE_DEGREES
    ScriptStep.TurnRight ->
        measurement.yawDegrees >= SCRIPT_POSE_DEGREES
    ScriptStep.LookUp ->
        measurement.pitchDegrees >= SCRIPT_POSE_DEGREES
    ScriptStep.LookDown ->
        measurement.pitchDegrees <= -SCRIPT_POSE_DEGREES
}

private const val FACE_ENROL = "FaceEnrol"

/** Formats a [Double] with four decimals for logging. */
private fun num(value: Double): String = String.format(Locale.US, "%.4f", value)

/** Whether the enrolment capture is a spoof; only checked when liveness is enabled. */
fun enrolmentSpoofDetected(livenessEnabled: Boolean, medianReal: Float?, maxMoire: Float): Boolean =
    livenessEnabled && isEnrolmentSpoof(medianReal, maxMoire)

/**
 * Maps the median capture quality to a capture failure reason, or null when the quality is
 * acceptable.
 */
fun enrolmentQualityFailure(
    faceLuma: List<Float>,
    interEyePx: List<Float>,
    laplacian: List<Float>,
    clippedFraction: List<Float>
): FaceRegistrationCaptureFailureReason? = when (enrolmentQualityIssue(
    faceLuma.medianOf(),
    interEyePx.medianOf(),
    laplacian.medianOf(),
    clippedFraction.medianOf()
)) {
    // Each metric's median is taken on its own, so the four values may come from different frames.
    null -> null
    EnrolmentQualityIssue.TooDark -> FaceRegistrationCaptureFailureReason.TooDark
    EnrolmentQualityIssue.TooBright -> FaceRegistrationCaptureFailureReason.TooBright
    EnrolmentQualityIssue.FaceTooSmall -> FaceRegistrationCaptureFailureReason.FaceTooSmall
    EnrolmentQualityIssue.Blurred -> FaceRegistrationCaptureFailureReason.Blurred
}

/**
 * This when has no else branch, so a new EnrolmentFailure value fails compilation until it is
 * mapped here.
 */
private fun EnrolmentFailure.toCaptureFailure(): FaceRegistrationCaptureFailureReason = when (this) {
    EnrolmentFailure.NotEnoughFrames -> FaceRegistrationCaptureFailureReason.NotEnoughFrames
    EnrolmentFailure.ScreenDetected -> FaceRegistrationCaptureFailureReason.ScreenDetected
    EnrolmentFailure.FlatImage -> FaceRegistrationCaptureFailureReason.FlatImage
    EnrolmentFailure.EyesOrMouthMissing -> FaceRegistrationCaptureFailureReason.EyesOrMouthMissing
    EnrolmentFailure.NoForwardPortrait -> FaceRegistrationCaptureFailureReason.NoForwardPortrait
}
