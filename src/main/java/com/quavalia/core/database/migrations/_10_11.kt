package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration from version 10 to 11.
 * Adds columns to the clock table:
 * - originalDirection
 * - stateChangedAt
 * - editRefusalReason
 */
val MIGRATION_10_11 = object : Migration(10, 11) {
    // ALTER TABLE ADD COLUMN with no default leaves all three columns NULL on existing clock rows,
    // so readers must accept null.
    override fun migrate(db: SupportSQLiteDatabase) {
        // Add audit columns
        db.execSQL("""
            ALTER TABLE clock ADD COLUMN originalDirection TEXT
        """.trimIndent())

        db.execSQL("""
            ALTER TABLE clock ADD COLUMN stateChangedAt INTEGER
        """.trimIndent())

        db.execSQL("""
            ALTER TABLE clock ADD COLUMN editRefusalReason TEXT
        """.trimIndent())
    }
}
