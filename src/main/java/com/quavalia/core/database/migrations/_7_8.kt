/*
 * Replaces authentication_templates with a fresh, empty table, so every stored template is lost.
 * In the new schema id autoincrements and serverId is the only nullable column. All other columns
 * are NOT NULL with no default, so every insert must supply them.
 */
package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Drop and recreate the table; existing templates are discarded.
        db.execSQL("DROP TABLE authentication_templates")
        db.execSQL("""
            CREATE TABLE authentication_templates (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                employeeId TEXT NOT NULL,
                templateType INTEGER NOT NULL,
                templateData BLOB NOT NULL,
                rawImageData BLOB NOT NULL,
                isLocal INTEGER NOT NULL,
                serverId TEXT,
                lastModified INTEGER NOT NULL,
                isDeleted INTEGER NOT NULL
            )
        """.trimIndent())
    }
}
