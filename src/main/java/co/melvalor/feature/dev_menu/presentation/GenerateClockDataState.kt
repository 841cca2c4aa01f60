/*
 * Holds clock-data generation settings and progress, defaulting to 1000 records.
 */
package co.melvalor.feature.dev_menu.presentation

import java.time.LocalDateTime

/**
 * The default from and to are today at 08:00 and 17:00, taken from LocalDateTime.now() whenever an
 * instance is built without them.
 */
data class GenerateClockDataState(
    val progress: Float = 0f,
    val isGenerating: Boolean = false,
    val excludeTimeId: String = "",
    val totalRecords: Int = 1000,
    val from: LocalDateTime = LocalDateTime.now().withHour(8).withMinute(0).withSecond(0).withNano(0),
    val to: LocalDateTime = LocalDateTime.now().withHour(17).withMinute(0).withSecond(0).withNano(0)
)
