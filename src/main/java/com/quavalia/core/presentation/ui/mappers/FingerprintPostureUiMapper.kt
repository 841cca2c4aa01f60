/*
 * Turns a FingerprintPosture into a UiText.StringResource naming that finger, so the text is
 * resolved from string resources wherever the UiText is consumed.
 */
package com.quavalia.core.presentation.ui.mappers

import com.quavalia.core.domain.employee_auth.FingerprintPosture
import com.quavalia.core.presentation.ui.R
import com.quavalia.core.presentation.ui.UiText

/**
 * With no else branch, this compiles only while these ten cases cover every FingerprintPosture
 * value; adding a posture requires a new branch and its string resource.
 */
fun FingerprintPosture.mapFingerprintPostureToUiText(): UiText = when (this) {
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
