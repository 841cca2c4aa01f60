/*
 * Lifecycle events that the screen sends to the view model's onAction.
 */
package com.quavalia.weight_readings.presentation

sealed interface WeightReadingsScreenAction {
    data object LifecycleEnter : WeightReadingsScreenAction
    data object LifecycleLeave : WeightReadingsScreenAction
}
