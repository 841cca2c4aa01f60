package com.quavalia.core.data.face

import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.face.ClockSignal
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.face.FaceClockController
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.debug.FaceDebugLook
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import timber.log.Timber
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

class FaceClipSession(
    private val employeeRepository: EmployeeRepository,
    private val onEvent: suspend (FaceClipEvent) -> Unit,
    private val controller: FaceClockController,
) {
    private val closed = AtomicBoolean(false)
    private val accepting = AtomicBoolean(true)

    private var settled = false
    private var lifeOrigin: FaceMeasurement? = null
    private var promptPose: FaceMeasurement? = null

    /**
     * Resolves the employee once the clock controller has matched the face.
     * Returns true when the lookup failed and a failure was emitted.
     */
    private suspend fun identify(
        employeeId: String,
        exposure: FaceExposureTarget,
        observedLook: FaceDebugLook?,
    ): Boolean {
        val employee = try {
            employeeRepository.getById(employeeId)
        } catch (e: CancellationException) {
            // Rethrow so that cancelling the scan is not reported as a failed lookup.
            throw e
        } catch (e: Exception) {
            // A failed lookup ends the clip as failed.
            if (observedLook != null) publishLook(observedLook.copy(reason = "model_failed"))
            Timber.e(e, "Face match failed")
            // Cleared here as well because emitFailed skips everything once the session is closed
            // or the coroutine is inactive.
            accepting.set(false)
            emitFailed()
            return true
        }
        if (employee == null) {
            if (observedLook != null) publishLook(observedLook.copy(reason = "no_employee_row"))
            // Cleared here as well because emitFailed skips everything once the session is closed
            // or the coroutine is inactive.
            accepting.set(false)
            emitFailed()
            return true
        }
        if (observedLook != null) {
            publishLook(observedLook.copy(reason = "identified", employeeNumber = employee.employeeNumber))
        }
        val signal = controller.onIdentified(employee.id)
        settled = true
        recycleKept()
        // Clear the pose the prompt measured against.
        promptPose = null
        onEvent(FaceClipEvent.Identified(employee, signal, ZonedDateTime.now()))
        // Only HoldSameEmployee changes the guidance; every other signal keeps collecting.
        val guidance = if (signal is ClockSignal.HoldSameEmployee) {
            FaceVerificationFrameAssessmentResult.HoldSameEmployee
        } else {
            FaceVerificationFrameAssessmentResult.Collecting
        }
        onEvent(FaceClipEvent.Guidance(guidance, exposure, false))
        return false
    }

    private suspend fun emitFailed() {
        // No Failed event is sent after close or cancellation.
        if (!closed.get() && currentCoroutineContext().isActive) {
            accepting.set(false)
            onEvent(FaceClipEvent.Failed)
        }
    }

    /**
     * Expression motion of this scan: the larger of the scan's own estimate and the
     * motion measured against the recorded life origin, if there is one.
     */
    private fun liveExpression(measurement: FaceMeasurement, width: Int, height: Int): Float {
        val origin = lifeOrigin ?: return measurement.expressionMotion
        val measured = expressionAgainst(origin, measurement, width, height)
        // Either source alone can raise the result. For example, an estimate of 0.2 and a measured
        // 0.35 give 0.35.
        return max(measurement.expressionMotion, measured)
    }

    /**
     * Yaw swing and area growth since the frame the prompt appeared on.
     *
     * Without a prompt pose, the measurement's own yaw delta and area growth are used.
     */
    private fun yawAndGrowth(measurement: FaceMeasurement): Pair<Float, Float> {
        val reference = promptPose ?: return measurement.yawDeltaDegrees to measurement.areaGrowth
        val referenceBox = reference.faceBox
        val box = measurement.faceBox
        return if (referenceBox != null && box != null) {
            // abs keeps the area positive even if a box reports a negative width or height.
            promptDeltas(
                reference.yawDegrees,
                abs(referenceBox.width() * referenceBox.height()),
                measurement.yawDegrees,
                abs(box.width() * box.height()),
            )
        } else {
            val yaw = measurement.yawDegrees - reference.yawDegrees
            (if (yaw.isFinite()) yaw else 0f) to measurement.areaGrowth
        }
    }

}
