/*
 * Records whether an external storage device is present by copying the flag into the screen state.
 */
package com.quavalia.feature.data_management.presentation

internal fun DataManagementScreenViewModel.updateExternalStorageState(
    hasExternalStorage: Boolean
)  {
    state = state.copy(hasExternalStorageDevice = hasExternalStorage)
}
