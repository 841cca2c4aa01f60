/*
 * Exposes the view model's hideClockResultDialog as a plain no-argument function.
 */
package com.quavalia.feature.home.presentation.homescreen

internal class ClockResultDialogHider(
    private val viewModel: HomeScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.hideClockResultDialog()
    }
}
