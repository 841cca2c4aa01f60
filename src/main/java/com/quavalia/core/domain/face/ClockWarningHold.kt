package com.quavalia.core.domain.face

/** Result of [holdClockWarning]: the signal to show and the refusal that stays latched. */
data class ClockWarningHold(val display: ClockSignal, val latched: ClockRefusal?)
