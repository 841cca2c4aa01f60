/*
 * Converts each of the ten fingerprint postures to a two-letter code and parses those codes back,
 * so the two functions are inverses of each other.
 */
package com.quavalia.core.api.employee_auth

import com.quavalia.core.domain.employee_auth.FingerprintPosture

/**
 * This when has no else branch, so adding a posture type without giving it a code here stops
 * compilation.
 */
fun FingerprintPosture.toDto(): String = when (this) {
    FingerprintPosture.LeftThumb -> "LT"
    FingerprintPosture.LeftIndex -> "LI"
    FingerprintPosture.LeftMiddle -> "LM"
    FingerprintPosture.LeftRing -> "LR"
    FingerprintPosture.LeftPinky -> "LP"
    FingerprintPosture.RightThumb -> "RT"
    FingerprintPosture.RightIndex -> "RI"
    FingerprintPosture.RightMiddle -> "RM"
    FingerprintPosture.RightRing -> "RR"
    FingerprintPosture.RightPinky -> "RP"
}

/**
 * Matching is exact and case-sensitive, so "lt" or " LT" throws IllegalArgumentException, and
 * callers parsing external input must catch it.
 */
fun String.toFingerprintPosture(): FingerprintPosture = when (this) {
    "LT" -> FingerprintPosture.LeftThumb
    "LI" -> FingerprintPosture.LeftIndex
    "LM" -> FingerprintPosture.LeftMiddle
    "LR" -> FingerprintPosture.LeftRing
    "LP" -> FingerprintPosture.LeftPinky
    "RT" -> FingerprintPosture.RightThumb
    "RI" -> FingerprintPosture.RightIndex
    "RM" -> FingerprintPosture.RightMiddle
    "RR" -> FingerprintPosture.RightRing
    "RP" -> FingerprintPosture.RightPinky
    else -> throw IllegalArgumentException("Invalid fingerprint posture: $this")
}
