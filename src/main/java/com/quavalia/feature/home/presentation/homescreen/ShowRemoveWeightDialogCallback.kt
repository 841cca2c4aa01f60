/*
 * Wraps the view model as a no-argument function that opens its remove-weight dialog.
 */
package com.quavalia.feature.home.presentation.homescreen

internal class ShowRemoveWeightDialogCallback(
    private val receiver: HomeScreenViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.showRemoveWeightDialog()
    }
}
