/*
 * Closed set of data-management screen events covering import and export outcomes, whose failures
 * carry an error string, plus a filesystem-source request.
 */
package com.quavalia.feature.data_management.presentation

sealed interface DataManagementScreenEvent {
    // user feedback responses
    data object OnImportSuccessful : DataManagementScreenEvent
    data object OnExportSuccessful : DataManagementScreenEvent
    data class OnImportFailed(val error: String) : DataManagementScreenEvent
    data class OnExportFailed(val error: String) : DataManagementScreenEvent

    /**
     * Carries no payload.
     */
    data object OnRequestFilesystemSource : DataManagementScreenEvent
}
