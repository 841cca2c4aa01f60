/*
 * When adding a reason, keep the declaration order matching the check order.
 */
package com.quavalia.core.domain.face

/** Why [finishEnrolment] rejected a sweep, in the order its checks run. */
enum class EnrolmentFailure {
    NotEnoughFrames,
    ScreenDetected,
    FlatImage,
    EyesOrMouthMissing,
    NoForwardPortrait,
}
