package com.quavalia.core.domain.face

/**
 * Enrolment gate: the median anti-spoof score must reach this value.
 */
const val ENROLMENT_MIN_REAL = 0.30f

/**
 * When screen moiré is detected, an anti-spoof score below this value marks a spoof.
 */
const val MOIRE_MAX_REAL = 0.80f

/**
 * Field spoof gate: the anti-spoof score must reach this value.
 */
const val ANTI_SPOOF_MIN_REAL = 0.50f

/**
 * Face-spoof checks run when liveness is enabled.
 */
fun spoofChecksActive(livenessEnabled: Boolean): Boolean = livenessEnabled

/** Field spoof gate. antiSpoofReal == null means absent or invalid score → reject. */
fun isSpoof(antiSpoofReal: Float?, moireMax: Float): Boolean =
    antiSpoofReal == null ||
        antiSpoofReal < ANTI_SPOOF_MIN_REAL ||
        (isScreenMoire(moireMax) && antiSpoofReal < MOIRE_MAX_REAL)

/**
 * Enrolment-specific gate: moiré rejects regardless of the anti-spoof score.
 */
fun isEnrolmentSpoof(medianReal: Float?, moireMax: Float): Boolean =
    isScreenMoire(moireMax) || medianReal == null || medianReal < ENROLMENT_MIN_REAL
