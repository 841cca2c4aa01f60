/*
 * Closed set of three singleton export requests, so an exhaustive when needs no else.
 */
package com.quavalia.feature.data_management.presentation

sealed interface ExportAction {
    data object ExportClockData : ExportAction
    data object ExportBiometricData : ExportAction
    data object ExportAndShareClockData : ExportAction
}
