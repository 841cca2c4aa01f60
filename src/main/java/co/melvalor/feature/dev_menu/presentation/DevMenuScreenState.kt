/*
 * Immutable dev menu screen state: dialog visibility plus the current clock-generation settings.
 */
package co.melvalor.feature.dev_menu.presentation

data class DevMenuScreenState(
    val isGenerateClockDataDialogOpen: Boolean = false,
    val generateClockData: GenerateClockDataState = GenerateClockDataState()
)
