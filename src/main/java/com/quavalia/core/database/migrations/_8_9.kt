package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber

/**
 * Clock identity.
 *
 * Adds metadata columns to the clock table and replaces the
 * `clock.serverId` unique index with a natural-key `(timeId, timestamp)`
 * unique index.
 */
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // New nullable metadata columns.
        db.execSQL("ALTER TABLE clock ADD COLUMN clockRawInboxId TEXT")
        db.execSQL("ALTER TABLE clock ADD COLUMN localDate TEXT")
        db.execSQL("ALTER TABLE clock ADD COLUMN coordinates TEXT")

        // Dedup natural-key collisions before we add the unique index,
        // which would otherwise fail. Keep the row that's already synced;
        // when both copies are local-only, keep the higher rowid.
        val dupCount = db.query(
            "SELECT COUNT(*) FROM (" +
                "SELECT timeId, timestamp FROM clock " +
                "GROUP BY timeId, timestamp HAVING COUNT(*) > 1" +
            ")"
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // dupCount counts collision groups, not rows. The row counts before and after exist only
        // to log how many rows were removed.
        if (dupCount > 0) {
            val countBefore = db.query("SELECT COUNT(*) FROM clock").use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
            // For each (timeId, timestamp) the subquery keeps one rowid, synced first, then
            // highest rowid. Synced rowid 3 and local rowid 7 keep 3; local rowids 4 and 9 keep 9.
            db.execSQL(
                """
                DELETE FROM clock
                WHERE rowid NOT IN (
                    SELECT rowid FROM clock AS keep
                    WHERE keep.timeId = clock.timeId AND keep.timestamp = clock.timestamp
                    ORDER BY keep.isSynced DESC, keep.rowid DESC
                    LIMIT 1
                )
                """.trimIndent()
            )
            val countAfter = db.query("SELECT COUNT(*) FROM clock").use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
            // Log how many collision groups and rows were removed.
            Timber.i(
                "MIGRATION_8_9: deduped clock natural-key collisions: " +
                    "groups=$dupCount, rowsRemoved=${countBefore - countAfter}"
            )
        }

        // Drop the old serverId unique index.
        db.execSQL("DROP INDEX IF EXISTS index_clock_serverId")
        // New natural-key unique index; blocks duplicate (timeId, timestamp) rows locally.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS index_clock_timeId_timestamp " +
                "ON clock (timeId, timestamp)"
        )
    }
}
