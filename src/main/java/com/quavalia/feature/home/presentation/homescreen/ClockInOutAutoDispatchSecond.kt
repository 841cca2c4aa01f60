/*
 * Holds a suspending callback, and each invoke() passes it HomeScreenAction.ClockInOutAuto,
 * suspending until the callback returns.
 */
package com.quavalia.feature.home.presentation.homescreen

private class ClockInOutAutoDispatchSecond(
    private val onAction: suspend (HomeScreenAction) -> Unit,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.ClockInOutAuto)
    }
}
