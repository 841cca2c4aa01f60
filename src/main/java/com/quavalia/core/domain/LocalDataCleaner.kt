/*
 * Declares one suspending operation that clears all stored data.
 */
package com.quavalia.core.domain

interface LocalDataCleaner {
    suspend fun clearAllData()
}
