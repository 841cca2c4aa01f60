package com.quavalia.core.domain.usecases

/**
 * The Boolean is the only result callers get; uri may be null.
 */
interface ImportDataUseCase {
    /**
     * Imports data from the given URI.
     */
    suspend fun importData(context: Any?, uri: String?): Boolean
}
