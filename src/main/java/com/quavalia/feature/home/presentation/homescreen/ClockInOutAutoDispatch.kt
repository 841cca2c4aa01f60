/*
 * Wraps a suspending action callback so that calling the object sends
 * HomeScreenAction.ClockInOutAuto to it.
 */
package com.quavalia.feature.home.presentation.homescreen

private class ClockInOutAutoDispatch(
    private val onAction: suspend (HomeScreenAction) -> Unit,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.ClockInOutAuto)
    }
}
