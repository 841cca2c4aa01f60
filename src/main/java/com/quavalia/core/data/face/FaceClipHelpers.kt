/*
 * Helpers for the face clock and enrolment sessions. combine merges the presence and sample
 * signals, deliversSample then decides whether a kept frame reaches the clock controller, and
 * guidance turns the signal into what the screen shows. For example, a sample saying Collecting
 * while presence says OnePersonHint yields OnePersonHint. The rest are small statistics over kept
 * frames and scores, plus the even sampling and step checks that enrolment uses.
 */
package com.quavalia.core.data.face

import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.ShownFaceWarning
import com.quavalia.core.domain.face.ClockSignal
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.medianOf
import kotlin.math.roundToInt

/** Kept frames the enrolment needs before its last step may finish (as finishEnrolment requires). */
private const val ENROLMENT_MIN_KEPT_FRAMES = 8

/** The guidance shown for a clock [signal]; a match or a clock keeps showing collection. */
internal fun guidance(signal: ClockSignal, exposure: FaceExposureTarget?, converged: Boolean): FaceClipEvent.Guidance {
    val assessment = when (signal) {
        ClockSignal.Idle -> FaceVerificationFrameAssessmentResult.Idle
        ClockSignal.OnePersonHint -> FaceVerificationFrameAssessmentResult.OnePersonHint
        ClockSignal.HoldSameEmployee -> FaceVerificationFrameAssessmentResult.HoldSameEmployee
        is ClockSignal.ShowPrompt -> FaceVerificationFrameAssessmentResult.ShowPrompt(signal.prompt)
        is ClockSignal.Warn -> FaceVerificationFrameAssessmentResult.Warning(ShownFaceWarning.valueOf(signal.reason.name))
        ClockSignal.Collecting, ClockSignal.Match, is ClockSignal.Clock -> FaceVerificationFrameAssessmentResult.Collecting
    }
    return FaceClipEvent.Guidance(assessment, exposure, converged)
}

/** Whether a kept frame is handed to the clock controller under this presence signal. */
internal fun deliversSample(signal: ClockSignal): Boolean =
    signal is ClockSignal.Collecting || signal is ClockSignal.ShowPrompt

/** The sample's signal when there is one, unless it only says "collecting" over a newer presence signal. */
internal fun combine(presence: ClockSignal, sample: ClockSignal?): ClockSignal =
    if (sample == null || (sample == ClockSignal.Collecting && presence != ClockSignal.Collecting)) presence else sample

/**
 * Empty input gives 0 rather than the NaN that medianOf would return.
 */
internal fun medianClippedFraction(frames: List<KeptFace>): Float =
    if (frames.isEmpty()) 0f else frames.map { it.measurement.clippedFraction }.medianOf()

/**
 * Null when there are no scores.
 */
internal fun lowestScore(scores: List<Float>): Float? = scores.minOrNull()

/** Yaw change and face-area growth since the prompt's frame; growth is 1 from an empty area. */
internal fun promptDeltas(refYaw: Float, refArea: Float, yaw: Float, area: Float): Pair<Float, Float> =
    finiteOrZero(yaw - refYaw) to (if (refArea < 0.001f) 1f else finiteOrZero(area / refArea))

/** [n] items spread evenly from the first to the last; the whole list when it is not longer. */
fun <T> List<T>.evenlySpaced(n: Int): List<T> {
    if (size <= n) return this
    // An n of 1 keeps only the first item, and an n of 0 yields an empty list.
    if (n <= 1) return take(n)
    // Example: 10 items and n 4 pick indices 0, 3, 6 and 9, so both ends are always kept.
    return List(n) { this[(it * (size - 1).toFloat() / (n - 1)).roundToInt()] }
}

/**
 * An empty list gives NaN, as medianOf does.
 */
fun List<Float>.medianScore(): Float = medianOf()

/** A script step is done once its pose is met; the last one also needs enough kept frames. */
fun enrolmentStepCompleted(lookDownDone: Boolean, keptSize: Int, poseMet: Boolean): Boolean =
    poseMet && (!lookDownDone || keptSize >= ENROLMENT_MIN_KEPT_FRAMES)
