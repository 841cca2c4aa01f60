/*
 * Stores a suspending callback, and each invoke() hands it HomeScreenAction.ClockOut and waits for
 * completion.
 */
package com.quavalia.feature.home.presentation.homescreen

private class ClockOutDispatch(
    private val onAction: suspend (HomeScreenAction) -> Unit,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.ClockOut)
    }
}
