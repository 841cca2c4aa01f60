/*
 * Turns a cursor into a lazy sequence that yields the same cursor object once per row.
 */
package com.quavalia.core.database

import android.database.Cursor

fun Cursor.asSequence(): Sequence<Cursor> = sequence {
    try {
        if (moveToFirst()) {
            do {
                yield(this@asSequence)
            } while (moveToNext())
        }
    } finally {
        close()
    }
}
