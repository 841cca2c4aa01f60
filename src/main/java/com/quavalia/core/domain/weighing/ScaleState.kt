package com.quavalia.core.domain.weighing

data class ScaleState(
    val imposeWeightLimit: Boolean = false, // Setting: Should the limit be enforced?
    val weightLimit: Double = 0.0, // Setting: The maximum allowed net weight
    val weightLimitAlarmEnabled: Boolean = false, // Setting: Should an alarm be triggered if the limit is exceeded?
    val cappedNetWeight: Double = 0.0,  // Actual net weight of the scale, never exceeds the limit
    val uncappedNetWeight: Double = 0.0, // Actual net weight of the scale
    val isReady: Boolean = false, // Indicates if the scale data is valid
    ) {
    /**
     * Exact comparison, unlike the ±0.1 band in RawScaleState.
     */
    fun isZero(): Boolean = cappedNetWeight == 0.0

    private fun isAboveLimit(): Boolean {
        return imposeWeightLimit && uncappedNetWeight > weightLimit
    }

    /**
     * Needs both limit enforcement and alarm enabled. Uses the uncapped weight and requires it to
     * be strictly above, so a weight equal to the limit never alarms.
     */
    fun shouldTriggerAlarm(): Boolean {
        return isAboveLimit() && weightLimitAlarmEnabled
    }
}
