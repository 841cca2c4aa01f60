package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Change the piecework quantity setting from whole number (e.g. "10") to decimal (e.g. "10.0")
 * and set its type to 4.
 */
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // This appends unconditionally, so '10' becomes '10.0', and a value already reading '10.0'
        // would become '10.0.0'. Only the piecework_quantity row is touched.
        db.execSQL(
            "UPDATE settings SET value = value || '.0', type = 4 WHERE id = 'piecework_quantity'"
        )
    }
}
