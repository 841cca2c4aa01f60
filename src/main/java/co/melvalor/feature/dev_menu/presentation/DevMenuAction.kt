/*
 * Dev menu actions: open or close the clock-record options, or start generation with new settings.
 */
package co.melvalor.feature.dev_menu.presentation

sealed interface DevMenuAction {
    data object OpenGenerateClockRecordsOptions : DevMenuAction
    data object CloseGenerateClockRecordsOptions : DevMenuAction
    data class BeginGeneratingClockData(val newState: GenerateClockDataState) : DevMenuAction
}
