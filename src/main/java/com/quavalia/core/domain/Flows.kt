/*
 * Pairs the latest values of two flows and maps each pair to an inner flow, cancelling the
 * previous inner flow whenever either source emits again.
 */
package com.quavalia.core.domain

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
fun <T, U, R> Flow<T>.combineWithFlatMapLatest(other: Flow<U>, transform: suspend (T, U) -> Flow<R>): Flow<R> =
    combine(other) { d, f -> Pair(d, f) }
        .flatMapLatest { (d, f) -> transform(d, f) }
