/*
 * Ready weighing result with weight limit settings and no defaults.
 */
package com.quavalia.core.domain.weighing

data class WeightReadyState(
    val weightLimit: Double,
    val weightLimitEnabled: Boolean,
    val weightLimitAlarmEnabled: Boolean,
    val normalizedGrossWeight: Double,
    val normalizedNetWeight: Double,
    val cappedNetWeight: Double,
) {
    val isZero : Boolean
        get() = cappedNetWeight == 0.0
    private val isAboveLimit : Boolean
        get() = weightLimitEnabled && normalizedNetWeight > weightLimit
    /**
     * Needs the limit enabled, the normalized net strictly above the limit and the alarm enabled,
     * so a net equal to the limit doesn't trigger.
     */
    fun shouldTriggerAlarm(): Boolean =
        isAboveLimit && weightLimitAlarmEnabled
}
