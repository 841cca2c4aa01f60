package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber

/**
 * Remove orphaned settings rows.
 *
 * Deletes the `last_used_lookup1` and `last_used_lookup2` rows from the
 * settings table and logs how many were removed.
 */
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Counted before deleting because execSQL returns no row count. The logged value is 0 when
        // neither row exists.
        val orphanCount = db.query(
            "SELECT COUNT(*) FROM settings WHERE id IN ('last_used_lookup1', 'last_used_lookup2')"
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

        db.execSQL(
            "DELETE FROM settings WHERE id IN ('last_used_lookup1', 'last_used_lookup2')"
        )

        Timber.i(
            "MIGRATION_9_10: removed orphaned last_used_lookup rows: count=$orphanCount"
        )
    }
}
