/*
 * Prunes and deduplicates the clock table, then indexes it. First, synced clocks older than seven
 * days are deleted. Next, empty serverId strings become NULL so they fall outside the partial
 * unique index. Then each serverId is cut down to its row with the latest timestamp, with the
 * highest id winning ties. Only after that is the unique index created, because it would fail on
 * any duplicate left behind. The other indexes serve lookups by sync state, by time and per
 * employee, and the migration ends with ANALYZE, vacuum and optimize.
 */
package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.time.Duration
import java.time.Instant

val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The cutoff comes from the device clock at migration time in epoch milliseconds and
            // is placed directly into the DELETE. For example, running at 1,000,000,000 gives
            // 395,200,000.
            val oneWeekAgo = Instant.now().minus(Duration.ofDays(7)).toEpochMilli()

            // Delete synced clocks older than 7 days
            db.execSQL("""
            DELETE FROM clock
            WHERE isSynced = 1 AND serverId != ''
            AND timestamp < $oneWeekAgo
        """.trimIndent())

            // Normalize empty serverId to NULL
            db.execSQL("UPDATE clock SET serverId = NULL WHERE serverId = ''")

            // Clean existing duplicates: remove rows that are not the latest (highest timestamp, highest id)
            db.execSQL("""DELETE FROM clock
WHERE serverId IS NOT NULL
AND EXISTS (
    SELECT 1 FROM clock AS c2
    WHERE c2.serverId = clock.serverId
    AND (c2.timestamp > clock.timestamp OR (c2.timestamp = clock.timestamp AND c2.id > clock.id))
)""")

            // Normalize direction
            db.execSQL("UPDATE clock SET direction = 'general' WHERE direction IS NULL")

            // Create indexes
            db.execSQL("CREATE UNIQUE INDEX index_clock_serverId ON clock(serverId) WHERE serverId IS NOT NULL")
            db.execSQL("CREATE INDEX index_clock_isSynced ON clock(isSynced)")
            db.execSQL("CREATE INDEX index_clock_timestamp ON clock(timestamp)")
            db.execSQL("CREATE INDEX index_clock_isSynced_timestamp ON clock(isSynced, timestamp)")
            db.execSQL("CREATE INDEX index_clock_employeeId_timestamp ON clock(employeeId, timestamp)")
            db.execSQL("CREATE INDEX index_clock_employeeId_mode_timestamp ON clock(employeeId, mode, timestamp)")
            db.execSQL("CREATE INDEX index_clock_employeeId_direction_timestamp ON clock(employeeId, direction, timestamp)")
            db.execSQL("CREATE INDEX index_clock_mode_isLocal_timestamp ON clock(mode, isLocal, timestamp)")
            db.execSQL("CREATE INDEX index_clock_employeeId_mode_isLocal_timestamp ON clock(employeeId, mode, isLocal, timestamp)")

            // Analyze and optimize
            db.execSQL("ANALYZE")
            db.execSQL("PRAGMA vacuum;")
            db.execSQL("PRAGMA optimize;")
        }
    }
