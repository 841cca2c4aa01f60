package com.quavalia.feature.data_management.domain

/**
 * External export returns a non-null String, while internal export returns String?, so callers
 * differ.
 */
interface ExportClockDataUseCase {

    /**
     * Export to an external destination given by rootUri
     */
     suspend fun exportToExternalDestination(
        context: Any,
        rootUri: String,
        filters: ExportClockFilters
        ): String?

	/**
	 * Export to an internal destination
	 */
	suspend fun exportToInternalDestination(context: Any,
											filters: ExportClockFilters
	): String?
}
