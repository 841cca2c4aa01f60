/*
 * Bundles the data management screen's state into one value: device type, open dialogs, chosen
 * export action and filesystem target, employee, clock and template counts, and storage and
 * biometrics flags.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType

/**
 * With no arguments this gives the starting state: every dialog closed, every storage flag false,
 * clock-data export chosen and each count Loadable.Loading. All fields are val, so a change needs
 * a new instance, such as one from the data class copy.
 */
data class DataManagementScreenState(
    val deviceType: DeviceType = DeviceType.Standalone,
    val isClockDataExportFilterDialogOpen: Boolean = false,
    val availableAuthenticationTemplateTypes: List<AuthenticationTemplateType> = emptyList(),
    val isBiometricDataExportFiltersDialogOpen: Boolean = false,
    val exportAction: ExportAction = ExportAction.ExportClockData,
    val filesystemTarget: FilesystemTarget = FilesystemTarget.ForExportClockData,
    val totalEmployees: Loadable<Int> = Loadable.Loading,
    val totalAllowedEmployees: Loadable<Int> = Loadable.Loading,
    val totalClockRecords: Loadable<Int> = Loadable.Loading,
    val totalUnsynchronizedClockRecords: Loadable<Int> = Loadable.Loading,
    val totalFaceTemplates: Loadable<Int> = Loadable.Loading,
    val totalUnsynchronizedTemplates: Loadable<Int> = Loadable.Loading,
    val hasExternalStorageDevice: Boolean = false,
    val hasImportableDataOnInternalStorage: Boolean = false,
    val hasImportableDataOnExternalStorage: Boolean = false,
    val processingAction: String? = null,
    val biometricsEnabled: Boolean = false,
    val isSyncIncompleteDialogOpen: Boolean = false
)
