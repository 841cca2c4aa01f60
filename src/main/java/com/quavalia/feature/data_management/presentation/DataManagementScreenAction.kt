/*
 * Defines the closed set of events the data management screen can dispatch, covering clock,
 * biometric and payroll data import and export, manual sync and network settings. Because the
 * interface is sealed, a `when` over these actions can be exhaustive, so adding a case makes every
 * such `when` update too.
 */
package com.quavalia.feature.data_management.presentation

import android.content.Context
import android.net.Uri

import com.quavalia.feature.data_management.domain.BiometricDataExportFilters

sealed interface DataManagementScreenAction {
    /**
     * Each LocationSelected action pairs the picked Uri with a Context, so a handler receives both
     * together in one value.
     */
    data class ExportClockDataLocationSelected(val context: Context, val uri: Uri) : DataManagementScreenAction
    data object ExportClockData: DataManagementScreenAction
    data object CancelExport: DataManagementScreenAction
    data class ConfirmClockDataExportFilters(val context: Context, val filters: ClockRecordExportFilterState) : DataManagementScreenAction
    data object ExportAndShareClockData: DataManagementScreenAction
    data class ImportBiometricDataLocationSelected(val context: Context, val uri: Uri) : DataManagementScreenAction
    data object BeginBiometricDataImport: DataManagementScreenAction
    data class ExportBiometricDataLocationSelected(val context: Context, val uri: Uri) : DataManagementScreenAction
    data object BeginBiometricDataExport: DataManagementScreenAction
    /**
     * Unlike the clock confirm action, this one carries only the new filters and no Context.
     */
    data class ConfirmBiometricDataExport(val newFilters: BiometricDataExportFilters) : DataManagementScreenAction
    data class ImportPayrollDataLocationSelected(val context: Context, val uri: Uri) : DataManagementScreenAction
    data object BeginPayrollDataImport: DataManagementScreenAction
    data class OpenSystemNetworkSettings(val context: Context) : DataManagementScreenAction
    data object OnManualSyncTriggered : DataManagementScreenAction
    data object DismissSyncIncompleteDialog : DataManagementScreenAction
}
