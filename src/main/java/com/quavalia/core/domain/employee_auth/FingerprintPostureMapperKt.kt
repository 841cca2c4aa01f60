/*
 * Converts finger postures to and from two-letter codes and sorts them by hand. Encoding and
 * decoding are inverses for all ten postures, so a code written by fromFingerprintPosture reads
 * back as the same object.
 */
@file:JvmName("FingerprintPostureMapperKt")

package com.quavalia.core.domain.employee_auth

/**
 * This `when` is exhaustive with no else branch, so adding a posture will not compile until it
 * gets a code here.
 */
fun FingerprintPosture.fromFingerprintPosture(): String = when (this) {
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
 * Matching is exact and case-sensitive: "lt" or " LT" throws IllegalArgumentException instead of
 * yielding a posture.
 */
fun String.toFingerprintPosture(): FingerprintPosture {
    return when (this) {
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
}

/**
 * Checks plain equality against each left posture; for every posture exactly one of isLeft and
 * isRight is true.
 */
fun FingerprintPosture.isLeft(): Boolean =
    this == FingerprintPosture.LeftThumb ||
            this == FingerprintPosture.LeftIndex ||
            this == FingerprintPosture.LeftMiddle ||
            this == FingerprintPosture.LeftRing ||
            this == FingerprintPosture.LeftPinky

fun FingerprintPosture.isRight(): Boolean =
    this == FingerprintPosture.RightThumb ||
            this == FingerprintPosture.RightIndex ||
            this == FingerprintPosture.RightMiddle ||
            this == FingerprintPosture.RightRing ||
            this == FingerprintPosture.RightPinky
