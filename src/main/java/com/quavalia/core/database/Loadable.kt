/*
 * Turns a Room query into a Loadable stream that re-reads it at start and whenever any named table
 * changes.
 */
package com.quavalia.core.database

import androidx.room.RoomDatabase
import androidx.room.invalidationTrackerFlow
import com.quavalia.core.domain.Loadable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

fun <T> RoomDatabase.observedCount(
    countFlow: Flow<out T>,
    vararg tables: String,
): Flow<Loadable<T>> {
    return invalidationTrackerFlow(*tables, emitInitialState = true)
        .transformLatest {
            emitAll(
                flow {
                    emit(Loadable.Loading)
                    emit(Loadable.Loaded(countFlow.first()))
                },
            )
        }
}
