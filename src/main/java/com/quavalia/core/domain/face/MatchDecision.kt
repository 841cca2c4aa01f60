package com.quavalia.core.domain.face

/**
 * Sealed, so a when over these three cases needs no else branch.
 */
sealed interface MatchDecision {
    /** The matcher accepted this employee. */
    data class Accepted(val employeeId: String) : MatchDecision

    /** No candidate was accepted. */
    data object NotRecognized : MatchDecision

    /** Too little of the face was visible to decide. */
    data object FaceTooCovered : MatchDecision
}
