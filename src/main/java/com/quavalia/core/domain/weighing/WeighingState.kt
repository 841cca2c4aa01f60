/*
 * Weighing snapshot with gross weight, capped and uncapped net weight, and an optional weight
 * limit alarm.
 */
package com.quavalia.core.domain.weighing

data class WeighingState(
    val isReady: Boolean = false,
    val grossWeight: Double = 0.0,
    val imposeWeightLimit: Boolean = false,
    val weightLimit:Double = 0.0,
    val weightLimitAlarmEnabled: Boolean = false,
    val cappedNetWeight:Double = 0.0,
    val uncappedNetWeight:Double = 0.0
) {
    val isZero: Boolean get() =
        cappedNetWeight == 0.0
    /**
     * Uses the uncapped net, e.g. with limit 50 an uncapped 60 is above the limit whatever the
     * capped net is.
     */
    private val isAboveLimit: Boolean get() =
        imposeWeightLimit && uncappedNetWeight > weightLimit
    fun shouldTriggerAlarm(): Boolean =
        isAboveLimit && weightLimitAlarmEnabled
}
