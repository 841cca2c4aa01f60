/*
 * Calling the instance forwards HomeScreenAction.ClockMark to the stored suspending callback and
 * waits for it.
 */
package com.quavalia.feature.home.presentation.homescreen

private class ClockMarkDispatch(
    private val onAction: suspend (HomeScreenAction) -> Unit,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.ClockMark)
    }
}
