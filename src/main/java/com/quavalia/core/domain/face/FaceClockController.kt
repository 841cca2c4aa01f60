/*
 * Runs a per-face state machine that decides whether a face attempt shows liveness and whether it
 * may write a clock entry. onPresence moves the phase from Idle to Collecting. Once 1 s has
 * passed, the controller judges passive liveness, which can come from deep motion, expression
 * motion or two pose hits. A pass ends in Match; otherwise the controller shows a lean prompt that
 * lasts 4 s. onKeptSample feeds motion and pose data into whichever phase is active. After a
 * Match, onIdentified clocks each employee at most once per empty gap and refuses while
 * onSpoofScores has latched the spoof lock. Every warning resets the attempt back to Idle.
 */
package com.quavalia.core.domain.face

import kotlin.math.hypot
import kotlin.math.max

/**
 * Length of the Collecting window, measured from windowStartedAt; once it has passed, the attempt
 * is judged.
 */
private const val PASSIVE_WINDOW_MS: Long = 1_000L

/**
 * Length of the prompt, measured from promptStartedAt.
 */
private const val PROMPT_WINDOW_MS: Long = 4_000L

/**
 * Number of kept samples needed before passive liveness can pass; with fewer at the deadline, the
 * attempt warns NotVisibleEnough.
 */
private const val MIN_SAMPLES: Int = 4

/**
 * A None run must last this long, counted from its first None, before the clocked set and spoof
 * state are cleared.
 */
private const val EMPTY_GAP_MS: Long = 1_000L

/** Minimum expression motion that counts as liveness. */
const val EXPRESSION_MOTION_MINIMUM: Float = 0.02f

/** A head-pose shift (degrees) large enough to count as a minor-move liveness hit. */
const val MINOR_POSE_DEGREES: Float = 3f

/**
 * A lean prompt passes only when the yaw delta reaches this value in the asked direction, so
 * LeanLeft needs -15 or lower.
 */
private const val LEAN_YAW_DEGREES: Float = 15f

/**
 * LeanCloser needs the face area to grow by at least 20%, for example from 100 to 120.
 */
private const val CLOSER_AREA_GROWTH: Float = 1.2f

/** Deep motion: enough motion, and a rigid fit that beats the planar fit. */
fun isDeep(motion: Float, planarResidual: Float, rigidResidual: Float): Boolean =
    rigidResidual < planarResidual && motion >= 0.03f

/**
 * True only for Clock, so a repeat identification (HoldSameEmployee) never writes.
 */
fun writesClock(signal: ClockSignal): Boolean = signal is ClockSignal.Clock

/** Latches the reason of a warning and shows it again while the next attempt is still collecting. */
fun holdClockWarning(signal: ClockSignal, latched: ClockRefusal?): ClockWarningHold = when (signal) {
    is ClockSignal.Warn -> ClockWarningHold(signal, signal.reason)
    // A latched reason turns plain Collecting back into that warning and stays latched. For
    // example, after Warn(LivenessFailed), the next Collecting shows LivenessFailed again, while
    // Match or Idle drops the latch.
    ClockSignal.Collecting -> latched
        ?.let { ClockWarningHold(ClockSignal.Warn(it), it) }
        ?: ClockWarningHold(signal, null)
    else -> ClockWarningHold(signal, null)
}

/** The per-face clock state machine. Owns the liveness judge and the at-most-once clock. */
class FaceClockController(
    val now: () -> Long,
    val nextPrompt: () -> LeanPrompt,
    private val onEmptyGap: () -> Unit = {},
) {
    // Matched waits for onIdentified or onMatchDeclined; only resetAttempt returns the phase to
    // Idle.
    private enum class Phase { Idle, Collecting, Prompting, Matched }

    private var phase: Phase = Phase.Idle
    private var windowStartedAt: Long = 0L
    private var promptStartedAt: Long = 0L
    private var kept: Int = 0
    // Starts at negative infinity so that any finite motion from the first kept sample replaces
    // it; bestPlanar and bestRigid always come from that same sample.
    private var bestMotion: Float = Float.NEGATIVE_INFINITY
    private var bestPlanar: Float = 0f
    private var bestRigid: Float = 0f
    private var bestExpression: Float = 0f
    private var poseHits: Int = 0
    // The pose origin is anchored by the first observed sample and moved to the last pose when a
    // prompt begins.
    private var poseOriginYaw: Float = 0f
    private var poseOriginPitch: Float = 0f
    private var poseOriginSet: Boolean = false
    private var lastYaw: Float = 0f
    private var lastPitch: Float = 0f
    private var activePrompt: LeanPrompt? = null
    // Deadlines take two steps: the first call at or after a deadline only records its time, and
    // judgement waits for a strictly later time.
    private var passiveDeadlineSeenAt: Long? = null
    private var promptDeadlineSeenAt: Long? = null
    // Survives resetAttempt; only clearGapState empties it.
    private val clockedSinceGap = mutableSetOf<String>()
    // Start time of the current None run; it is null while a face is present.
    private var noneSince: Long? = null
    // Cleared only by clearGapState, so it keeps growing across attempts within one gap.
    private var moireMaxOfAttempt: Float = 0f
    private var spoofLocked: Boolean = false

    val isSpoofLocked: Boolean get() = spoofLocked

    val attemptMoireMax: Float get() = moireMaxOfAttempt

    fun onPresence(presence: BoxPresence): ClockSignal {
        // The clock is read once per call, so every branch sees the same t.
        val t = now()
        return when (presence) {
            BoxPresence.None -> onNone(t)
            BoxPresence.Many -> onMany(t)
            BoxPresence.One -> onOne(t)
        }
    }

    fun onKeptSample(
        motion: Float,
        planarResidual: Float,
        rigidResidual: Float,
        yawDeltaDegrees: Float,
        areaGrowth: Float,
        expressionMotion: Float = 0f,
        yawDegrees: Float = 0f,
        pitchDegrees: Float = 0f,
    ): ClockSignal {
        val t = now()
        // In Idle, samples are ignored without being counted until a One presence opens a window.
        return when (phase) {
            Phase.Collecting -> {
                kept += 1
                // The residuals stay paired with the highest-motion sample, so isDeep judges them
                // together.
                if (motion > bestMotion) {
                    bestMotion = motion
                    bestPlanar = planarResidual
                    bestRigid = rigidResidual
                }
                observeLife(expressionMotion, yawDegrees, pitchDegrees)
                when {
                    // Can pass before the deadline once enough samples are in.
                    kept >= MIN_SAMPLES && passiveIsLive() -> {
                        phase = Phase.Matched
                        ClockSignal.Match
                    }
                    t - windowStartedAt >= PASSIVE_WINDOW_MS -> judgePassive(t)
                    else -> ClockSignal.Collecting
                }
            }
            Phase.Prompting -> onPromptSample(
                t,
                motion,
                planarResidual,
                rigidResidual,
                yawDeltaDegrees,
                areaGrowth,
                expressionMotion,
                yawDegrees,
                pitchDegrees,
            )
            // Extra samples are ignored while a match awaits onIdentified or onMatchDeclined.
            Phase.Matched -> ClockSignal.Collecting
            Phase.Idle -> ClockSignal.Idle
        }
    }

    fun onMatchDeclined(reason: ClockRefusal): ClockSignal = warn(reason)

    fun onSpoofScores(antiSpoofReal: Float?, moire: Float): Boolean {
        // The latch does not depend on later scores: once set, it stays true until an empty gap.
        moireMaxOfAttempt = max(moireMaxOfAttempt, moire)
        if (isSpoof(antiSpoofReal, moireMaxOfAttempt)) spoofLocked = true
        return spoofLocked
    }

    fun onIdentified(employeeId: String): ClockSignal {
        // The employee is not recorded, and the warning resets the attempt.
        if (spoofLocked) return warn(ClockRefusal.Deepfake)
        val already = employeeId in clockedSinceGap
        if (!already) clockedSinceGap += employeeId
        // Resets on both paths, so the next One presence starts a fresh window.
        resetAttempt()
        return if (already) ClockSignal.HoldSameEmployee else ClockSignal.Clock(employeeId)
    }

    private fun onNone(t: Long): ClockSignal {
        // Every None call at or past the threshold calls clearGapState again, including
        // onEmptyGap. For example, None at 0 and at 1000 clears at 1000 and again at 1200.
        val started = noneSince ?: t.also { noneSince = it }
        if (t - started >= EMPTY_GAP_MS) clearGapState()
        resetAttempt()
        return ClockSignal.Idle
    }

    private fun onMany(t: Long): ClockSignal {
        endEmptyGap(t)
        resetAttempt()
        return ClockSignal.OnePersonHint
    }

    private fun onOne(t: Long): ClockSignal {
        endEmptyGap(t)
        return when (phase) {
            Phase.Collecting -> onCollectingPresence(t)
            Phase.Prompting -> onPromptPresence(t)
            Phase.Matched -> ClockSignal.Collecting
            Phase.Idle -> startWindow(t)
        }
    }

    private fun endEmptyGap(t: Long) {
        // Covers a gap whose last None fell before the threshold: None at 0, then One at 1100,
        // still clears.
        if (noneSince != null) {
            val started = noneSince!!
            if (t - started >= EMPTY_GAP_MS) clearGapState()
            noneSince = null
        }
    }

    private fun clearGapState() {
        clockedSinceGap.clear()
        spoofLocked = false
        moireMaxOfAttempt = 0f
        onEmptyGap()
    }

    // Leaves clockedSinceGap and the spoof state untouched.
    private fun startWindow(t: Long): ClockSignal {
        phase = Phase.Collecting
        windowStartedAt = t
        kept = 0
        clearBestMotion()
        activePrompt = null
        passiveDeadlineSeenAt = null
        promptDeadlineSeenAt = null
        return ClockSignal.Collecting
    }

    private fun onCollectingPresence(t: Long): ClockSignal = when {
        t - windowStartedAt < PASSIVE_WINDOW_MS -> ClockSignal.Collecting
        else -> when (val seenAt = passiveDeadlineSeenAt) {
            null -> {
                passiveDeadlineSeenAt = t
                // With kept at 3, one more sample could reach 4, so the judgement waits a frame;
                // with 2 or fewer, it warns immediately.
                if (closingSampleCouldChangeJudgement()) ClockSignal.Collecting else judgePassive(t)
            }
            else -> if (t > seenAt) judgePassive(t) else ClockSignal.Collecting
        }
    }

    private fun onPromptPresence(t: Long): ClockSignal = when {
        // Presence alone warns only on a later frame past the deadline, whereas a sample warns as
        // soon as 4 s have elapsed.
        t - promptStartedAt < PROMPT_WINDOW_MS -> ClockSignal.Collecting
        else -> when (val seenAt = promptDeadlineSeenAt) {
            null -> {
                promptDeadlineSeenAt = t
                ClockSignal.Collecting
            }
            else -> if (t > seenAt) warn(ClockRefusal.LivenessFailed) else ClockSignal.Collecting
        }
    }

    private fun closingSampleCouldChangeJudgement(): Boolean = kept + 1 >= MIN_SAMPLES

    private fun judgePassive(t: Long): ClockSignal {
        passiveDeadlineSeenAt = null
        return when {
            kept < MIN_SAMPLES -> warn(ClockRefusal.NotVisibleEnough)
            passiveIsLive() -> {
                phase = Phase.Matched
                ClockSignal.Match
            }
            else -> beginPrompt(t)
        }
    }

    private fun passiveIsLive(): Boolean =
        isDeep(bestMotion, bestPlanar, bestRigid) || bestExpression >= EXPRESSION_MOTION_MINIMUM || poseHits >= 2

    // Rebasing the pose origin and clearing the expression and pose counts means movement made
    // before the prompt does not pass it; bestMotion is kept.
    private fun beginPrompt(t: Long): ClockSignal {
        val prompt = nextPrompt()
        activePrompt = prompt
        promptStartedAt = t
        phase = Phase.Prompting
        poseOriginYaw = lastYaw
        poseOriginPitch = lastPitch
        poseOriginSet = true
        bestExpression = 0f
        poseHits = 0
        return ClockSignal.ShowPrompt(prompt)
    }

    private fun onPromptSample(
        t: Long,
        motion: Float,
        planarResidual: Float,
        rigidResidual: Float,
        yawDeltaDegrees: Float,
        areaGrowth: Float,
        expressionMotion: Float,
        yawDegrees: Float,
        pitchDegrees: Float,
    ): ClockSignal {
        observeLife(expressionMotion, yawDegrees, pitchDegrees)
        val elapsed = t - promptStartedAt
        // At exactly 4000 ms a sample can still pass; if it does not, it warns.
        if (elapsed <= PROMPT_WINDOW_MS &&
            promptSucceeded(motion, planarResidual, rigidResidual, yawDeltaDegrees, areaGrowth, expressionMotion)
        ) {
            phase = Phase.Matched
            return ClockSignal.Match
        }
        return if (elapsed >= PROMPT_WINDOW_MS) warn(ClockRefusal.LivenessFailed) else ClockSignal.Collecting
    }

    private fun promptSucceeded(
        motion: Float,
        planarResidual: Float,
        rigidResidual: Float,
        yawDeltaDegrees: Float,
        areaGrowth: Float,
        expressionMotion: Float,
    ): Boolean {
        // Uses this sample's expression, not the best one so far, and passes whatever lean was
        // asked.
        if (expressionMotion >= EXPRESSION_MOTION_MINIMUM || poseHits >= 2) return true
        val asked = activePrompt ?: return false
        // A lean must also be deep motion, not just a yaw or area change.
        if (!isDeep(motion, planarResidual, rigidResidual)) return false
        return when (asked) {
            LeanPrompt.LeanLeft -> yawDeltaDegrees <= -LEAN_YAW_DEGREES
            LeanPrompt.LeanRight -> yawDeltaDegrees >= LEAN_YAW_DEGREES
            LeanPrompt.LeanCloser -> areaGrowth >= CLOSER_AREA_GROWTH
        }
    }

    private fun observeLife(expressionMotion: Float, yawDegrees: Float, pitchDegrees: Float) {
        lastYaw = yawDegrees
        lastPitch = pitchDegrees
        if (!poseOriginSet) {
            poseOriginYaw = yawDegrees
            poseOriginPitch = pitchDegrees
            poseOriginSet = true
        }
        // Non-finite expression values are skipped.
        if (expressionMotion.isFinite() && expressionMotion > bestExpression) bestExpression = expressionMotion
        // Each sample at least 3° away from the origin adds a hit; for example, (2.4, 1.8) away
        // gives hypot 3.0 and counts. Two such samples in a row are enough.
        if (poseDelta(yawDegrees, pitchDegrees) >= MINOR_POSE_DEGREES) poseHits += 1
    }

    private fun poseDelta(yawDegrees: Float, pitchDegrees: Float): Float {
        val delta = hypot((yawDegrees - poseOriginYaw).toDouble(), (pitchDegrees - poseOriginPitch).toDouble()).toFloat()
        // A NaN or infinite delta becomes 0, so it never counts as a hit.
        return if (delta.isFinite()) delta else 0f
    }

    private fun warn(reason: ClockRefusal): ClockSignal {
        resetAttempt()
        return ClockSignal.Warn(reason)
    }

    // Keeps noneSince, clockedSinceGap and the spoof state, which only an empty gap clears.
    private fun resetAttempt() {
        phase = Phase.Idle
        kept = 0
        clearBestMotion()
        activePrompt = null
        passiveDeadlineSeenAt = null
        promptDeadlineSeenAt = null
    }

    private fun clearBestMotion() {
        bestMotion = Float.NEGATIVE_INFINITY
        bestPlanar = 0f
        bestRigid = 0f
        bestExpression = 0f
        poseHits = 0
        // Dropping the origin makes the next observeLife re-anchor it.
        poseOriginSet = false
    }
}
