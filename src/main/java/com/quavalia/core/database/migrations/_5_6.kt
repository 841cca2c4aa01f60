package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Soft-delete for lookups.
 *
 * Adds nullable `deletedAt` and `deletedBy` columns to the lookup table.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing lookups get NULL in both columns.
        db.execSQL("ALTER TABLE lookup ADD COLUMN deletedAt TEXT DEFAULT NULL")
        db.execSQL("ALTER TABLE lookup ADD COLUMN deletedBy TEXT DEFAULT NULL")
    }
}
