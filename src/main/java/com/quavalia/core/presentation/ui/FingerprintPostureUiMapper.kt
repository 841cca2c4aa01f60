/*
 * Turns a fingerprint posture, one finger of either hand, into a UiText string resource naming
 * that finger for display.
 */
package com.quavalia.core.presentation.ui

import com.quavalia.core.domain.employee_auth.FingerprintPosture

/**
 * This expression-bodied when has no else branch, so it must stay exhaustive over
 * FingerprintPosture, with each of the ten fingers mapped to its own resource.
 */
fun FingerprintPosture.toUiText(): UiText = when (this) {
    FingerprintPosture.LeftThumb -> UiText.StringResource(R.string.left_thumb)
    FingerprintPosture.LeftIndex -> UiText.StringResource(R.string.left_index)
    FingerprintPosture.LeftMiddle -> UiText.StringResource(R.string.left_middle)
    FingerprintPosture.LeftRing -> UiText.StringResource(R.string.left_ring)
    FingerprintPosture.LeftPinky -> UiText.StringResource(R.string.left_pinky)
    FingerprintPosture.RightThumb -> UiText.StringResource(R.string.right_thumb)
    FingerprintPosture.RightIndex -> UiText.StringResource(R.string.right_index)
    FingerprintPosture.RightMiddle -> UiText.StringResource(R.string.right_middle)
    FingerprintPosture.RightRing -> UiText.StringResource(R.string.right_ring)
    FingerprintPosture.RightPinky -> UiText.StringResource(R.string.right_pinky)
}
