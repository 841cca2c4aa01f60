/*
 * Groups numeric bounds as compile-time constants in a companion object, so callers read them as
 * Constants.NAME without an instance; the quantity and weight bounds are Doubles, the interval and
 * day bounds Ints.
 */
package com.quavalia.core.domain

class Constants {
    companion object {
        const val WEIGHT_LIMIT_MIN = 0.0
        const val PIECEWORK_QUANTITY_MIN = 0.0
        /**
         * Two fraction digits, matching the two-decimal output of formatAsUnits.
         */
        const val PIECEWORK_QUANTITY_MAX = 99_999.99
        const val TARE_SAMPLE_MIN = 0.0
        const val WEIGHT_THRESHOLD_MIN = 0.0
        const val PERIODIC_SYNC_INTERVAL_MIN = 5
        const val PERIODIC_SYNC_INTERVAL_MAX = 240
        const val DATA_RETENTION_DAYS_MIN = 1
        const val DATA_RETENTION_DAYS_MAX = 31
        const val ATT_STATE_RESET_INTERVAL_MIN = 1
        const val ATT_STATE_RESET_INTERVAL_MAX = 48
    }
}
