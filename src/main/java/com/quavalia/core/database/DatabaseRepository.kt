/*
 * Opens the shared Room database on the IO dispatcher and returns either success or the caught
 * exception as a Result.
 */
package com.quavalia.core.database

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DatabaseRepository(
    private val context: Context
) {

    /**
     * Set only by initializeDatabase; reading it before a successful call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var database: RemoteClockingDatabase

    suspend fun initializeDatabase(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            database = RemoteClockingDatabase.getInstance(context)

            // Force the database to be created/opened by accessing the helper
            database.openHelper.writableDatabase

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
