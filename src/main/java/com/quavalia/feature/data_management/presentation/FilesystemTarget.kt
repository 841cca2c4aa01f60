/*
 * Closed set of filesystem actions: exporting biometric or clock data, importing biometric or
 * payroll data.
 */
package com.quavalia.feature.data_management.presentation

sealed interface FilesystemTarget {
    data object ForExportBiometricData : FilesystemTarget
    data object ForExportClockData : FilesystemTarget
    data object ForImportBiometricData : FilesystemTarget
    data object ForImportPayrollData : FilesystemTarget
}
