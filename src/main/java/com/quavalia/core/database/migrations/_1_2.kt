/*
 * Rebuilds the employee table so that employeeNumber is stored as INTEGER, then adds a nullable
 * fingerprintPosture column to authentication_templates. SQLite's ALTER TABLE cannot change a
 * column's type, so the data goes through employee_temp. That table is created with the target
 * schema, every row is copied with a CAST, the old table is dropped and the copy is renamed. The
 * steps must run in this order because the rename would clash with the original name while it
 * still exists. In SQLite the CAST keeps only a leading integer, so '42' becomes 42 and 'A7'
 * becomes 0.
 */
package com.quavalia.core.database.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 =  object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Create a temporary table with the correct schema
            db.execSQL(
                """
                CREATE TABLE employee_temp (
                    `isActive` INTEGER NOT NULL,
                    `isAllowed` INTEGER NOT NULL,
                    `employeeNumber` INTEGER NOT NULL,
                    `firstName` TEXT NOT NULL,
                    `lastName` TEXT NOT NULL,
                    `timeId` TEXT NOT NULL,
                    `employeeGroupId` TEXT NOT NULL,
                    `timeGroupId` TEXT NOT NULL,
                    `jobDescriptionId` TEXT NOT NULL,
                    `id` TEXT NOT NULL,
                    `rev` TEXT NOT NULL,
                    PRIMARY KEY(`id`)
                )
            """.trimIndent()

            )

            // Copy data from old table to new table, casting employeeNumber to INTEGER
            db.execSQL(
                """
                INSERT INTO employee_temp (`isActive`, `isAllowed`, `employeeNumber`, `firstName`, `lastName`, `timeId`, `employeeGroupId`, `timeGroupId`, `jobDescriptionId`, `id`, `rev`)
                SELECT `isActive`, `isAllowed`, CAST(`employeeNumber` AS INTEGER), `firstName`, `lastName`, `timeId`, `employeeGroupId`, `timeGroupId`, `jobDescriptionId`, `id`, `rev`
                FROM employee
            """.trimIndent()
            )

            // Remove the old table
            db.execSQL("DROP TABLE employee")

            // Rename the new table to the original table name
            db.execSQL("ALTER TABLE employee_temp RENAME TO employee")

            // The column is added as TEXT with no default, so existing template rows hold NULL.
            db.execSQL(
                """
        ALTER TABLE authentication_templates 
        ADD COLUMN fingerprintPosture TEXT
    """.trimIndent()
            )
        }
    }
