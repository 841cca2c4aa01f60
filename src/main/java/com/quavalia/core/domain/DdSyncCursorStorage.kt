/*
 * Declares suspending read and write of string sync cursors, each addressed by a string key.
 */
package com.quavalia.core.domain

interface DdSyncCursorStorage {
    suspend fun getSyncCursor(key: String): String?
    suspend fun setSyncCursor(key: String, value: String)
}
