/*
 * Adds sync-state columns to authentication_templates: serverId (nullable), isLocal and
 * lastModified.
 */
package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_2_3 =  object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("""
        ALTER TABLE authentication_templates 
        ADD COLUMN serverId TEXT
    """.trimIndent())
            // SQLite needs a DEFAULT when it adds a NOT NULL column, so every existing row is
            // marked local with 1.
            db.execSQL("""
        ALTER TABLE authentication_templates 
        ADD COLUMN isLocal INTEGER NOT NULL DEFAULT 1
    """.trimIndent())
            db.execSQL("""
        ALTER TABLE authentication_templates 
        ADD COLUMN lastModified INTEGER NOT NULL DEFAULT 0
    """.trimIndent())
        }
    }
