/*
 * Adapts hideClockResultDialog into a no-argument function value for use as a callback.
 */
package com.quavalia.feature.home.presentation.homescreen

internal class HideClockResultDialogAction(
    private val viewModel: HomeScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.hideClockResultDialog()
    }
}
