package com.quavalia.core.data

import com.quavalia.core.data.face.LiveObservation
import com.quavalia.core.data.face.explainCandidates
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.face.FaceTemplatePack
import com.quavalia.core.domain.face.REQUIRED_REGIONS
import com.quavalia.core.domain.face.requiredPartHarmonic
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel
import timber.log.Timber

class FaceRegistrationServiceImpl(
    private val employeeRepository: EmployeeRepository,
) : FaceRegistrationService {
    private var employee: Employee? = null
    /**
     * Conflated: only the latest state is kept and send never suspends, so a slow collector may
     * miss intermediate states.
     */
    private val states = Channel<FaceRegistrationServiceState>(Channel.CONFLATED)
    private val accepting = AtomicBoolean(false)
    /**
     * Guards the active-run check and the accepting flag together.
     */
    private val sessionGate = Any()
    private val active = AtomicReference<RegistrationRun?>(null)

    // Logs, per stored candidate, the scores and regions behind the duplicate check,
    // followed by the final same-person / different-person decision.
    private suspend fun logEnrolDuplicate(
        employeeId: String,
        employeeNumber: Int,
        live: LiveObservation,
        others: Map<String, FaceTemplatePack>,
        duplicateId: String?,
    ) {
        // Logging failures are caught and logged, so the duplicate check result is never affected
        // by them.
        try {
            // Counts stored packs whose shape vector length differs from the live one.
            val shapeSkipped = others.values.count { it.shape.size != live.shape.size }
            Timber.tag("FaceEnrol").i(
                "duplicate check enrolling id=%s number=%d others=%d shapeSkipped=%d faceMin=%s partMin=%s shapeMin=%s liveRegions=%s",
                employeeId,
                employeeNumber,
                others.size,
                shapeSkipped,
                num(0.85),
                num(0.75),
                num(0.9),
                live.regions.joinToString(",") { it.name }.ifEmpty { "-" },
            )
            val explained = explainCandidates(live, others)
            explained.forEach { row ->
                val missingRequired = REQUIRED_REGIONS.filter { region ->
                    row.parts.none { it.region == region }
                }
                // Each row triggers one repository lookup, so logging cost grows with the number
                // of stored candidates.
                Timber.tag("FaceEnrol").i(
                    "candidate id=%s number=%s shape=%s score=%s harmonic=%s face=%s painted=%s missingRequired=%s parts=%s",
                    row.employeeId,
                    employeeNumberOrUnknown(row.employeeId),
                    num(row.shapeCosine),
                    row.score?.let { num(it) } ?: "none",
                    requiredPartHarmonic(row.parts)?.let { num(it) } ?: "none",
                    row.faceCosine?.let { num(it) } ?: "none",
                    row.paintedRegions.joinToString(",") { it.name }.ifEmpty { "-" },
                    missingRequired.joinToString(",") { it.name }.ifEmpty { "-" },
                    row.parts.joinToString(",") { "${it.region.name}=${num(it.cosine)}" }.ifEmpty { "-" },
                )
            }
            // Prefer the matched duplicate; otherwise report the highest-scoring candidate.
            val best = explained.firstOrNull { it.employeeId == duplicateId }
                ?: explained.maxByOrNull { it.score ?: Double.NEGATIVE_INFINITY }
            // "none" when there are no candidates, or when the chosen row has no face cosine or
            // score.
            val bestFace = best?.faceCosine?.let { num(it) } ?: "none"
            val bestScore = best?.score?.let { num(it) } ?: "none"
            if (duplicateId != null) {
                Timber.tag("FaceEnrol").i("decision=same-person matchedId=%s bestFace=%s bestScore=%s", duplicateId, bestFace, bestScore)
            } else {
                Timber.tag("FaceEnrol").i("decision=different-person bestFace=%s bestScore=%s", bestFace, bestScore)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the Exception handler below.
            throw cancelled
        } catch (failure: Exception) {
            Timber.tag("FaceEnrol").e(failure, "duplicate check log failed")
        }
    }

    // Resolves an employee id to its number for the log: "missing" when no employee is
    // found, "unknown" when the lookup fails.
    private suspend fun employeeNumberOrUnknown(employeeId: String): String = try {
        employeeRepository.getById(employeeId)?.employeeNumber?.toString() ?: "missing"
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        "unknown"
    }

    /** Only the run that is still active may publish a state. */
    private suspend fun publishIfCurrent(run: RegistrationRun, state: FaceRegistrationServiceState) {
        // The identity check keeps a replaced run from publishing over the state of the run that
        // replaced it.
        if (active.get() !== run) return
        states.send(state)
    }

    private suspend fun publishFailure(run: RegistrationRun, reason: FaceRegistrationCaptureFailureReason) {
        // Stop accepting frames under the session gate, then report the failure only if
        // this run is still the active one.
        val shouldPublish = synchronized(sessionGate) {
            if (active.get() !== run) return@synchronized false
            // Only the active run clears accepting, so a failure from a replaced run cannot stop
            // frames for the run that replaced it.
            accepting.set(false)
            true
        }
        // Send cannot run inside the synchronized block because a suspension point is not allowed
        // there, so the active run is checked again after the lock is released.
        if (shouldPublish && active.get() === run) states.send(
            FaceRegistrationServiceState.Failure(reason),
        )
    }
}
