/*
 * Suspending contract that imports data from a URI string and returns a Boolean.
 */
package com.quavalia.feature.data_management.domain

interface ImportDataUseCase {
    suspend fun importData(context: Any?, uri: String): Boolean
}
