/*
 * A rejected sweep carries only its failure reason, and an accepted one carries only the avatar
 * index.
 */
package com.quavalia.core.domain.face

/** Outcome of [finishEnrolment]. */
sealed interface EnrolmentFinish {
    data class Failed(val reason: EnrolmentFailure) : EnrolmentFinish

    /** The sweep is accepted; [avatarIndex] is the sample chosen as the avatar. */
    data class Ready(val avatarIndex: Int) : EnrolmentFinish
}
