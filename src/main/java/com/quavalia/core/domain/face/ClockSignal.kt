package com.quavalia.core.domain.face

/**
 * What the [FaceClockController] tells the session after each presence update or kept sample.
 */
sealed interface ClockSignal {
    /** No face in view. */
    data object Idle : ClockSignal

    /** One face in view; liveness samples are being gathered. */
    data object Collecting : ClockSignal

    /** More than one face in view. */
    data object OnePersonHint : ClockSignal

    /** Liveness passed; the face may now be identified. */
    data object Match : ClockSignal

    /** The identified employee already clocked since the last empty gap. */
    data object HoldSameEmployee : ClockSignal

    /** Passive liveness was not shown; ask for [prompt]. */
    data class ShowPrompt(val prompt: LeanPrompt) : ClockSignal

    /** The attempt was refused for [reason]. */
    data class Warn(val reason: ClockRefusal) : ClockSignal

    /** Write a clock for [employeeId]. */
    data class Clock(val employeeId: String) : ClockSignal
}
