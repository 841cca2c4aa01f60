package com.quavalia.core.data.cleanup

import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.domain.LocalDataCleaner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wipes every row from [RemoteClockingDatabase] on the IO dispatcher.
 *
 * `clearAllTables()` deletes the data but leaves the tables in place:
 * schema stays, content goes.
 */
class RoomLocalDataCleaner(private val database: RemoteClockingDatabase) :
    LocalDataCleaner {

    override suspend fun clearAllData() {
        // clearAllTables() blocks and Room rejects it on the main thread, so callers may use any
        // dispatcher.
        withContext(Dispatchers.IO) {
            database.clearAllTables()
        }
    }
}
