/*
 * Countdown action that asks the view model to show the remove-weight dialog.
 */
package com.quavalia.feature.home.presentation.homescreen

class RemoveWeightDialogCountdownAction(private val model: HomeScreenViewModel) : () -> Unit {
    override operator fun invoke() {
        model.showRemoveWeightDialog()
    }
}
