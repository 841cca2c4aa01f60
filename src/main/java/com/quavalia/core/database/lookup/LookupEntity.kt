/*
 * Room row for the `lookup` table, keyed by id; nullable deletedAt and deletedBy record soft
 * deletion.
 */
package com.quavalia.core.database.lookup

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lookup")
data class LookupEntity(
    val description: String,
    val code: String,
    val category: Int,
    val deletedAt: String?,
    val deletedBy: String?,
    @PrimaryKey
    val id: String
)
