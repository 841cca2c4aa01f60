/*
 * Closed set of the ten fingers, five per hand, as singleton data objects; because the interface
 * is sealed, a `when` over it can be exhaustive without an else branch.
 */
package com.quavalia.core.domain.employee_auth

sealed interface FingerprintPosture {
    data object LeftThumb : FingerprintPosture
    data object LeftIndex : FingerprintPosture
    data object LeftMiddle : FingerprintPosture
    data object LeftRing : FingerprintPosture
    data object LeftPinky : FingerprintPosture
    data object RightThumb : FingerprintPosture
    data object RightIndex : FingerprintPosture
    data object RightMiddle : FingerprintPosture
    data object RightRing : FingerprintPosture
    data object RightPinky : FingerprintPosture
}
