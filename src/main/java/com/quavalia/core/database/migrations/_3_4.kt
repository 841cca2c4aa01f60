/*
 * Adds an isDeleted flag to authentication_templates. Existing rows get 0 through the default,
 * which also lets the NOT NULL column be added.
 */
package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_3_4 =  object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("""
        ALTER TABLE authentication_templates 
        ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0
    """.trimIndent())
        }
    }
