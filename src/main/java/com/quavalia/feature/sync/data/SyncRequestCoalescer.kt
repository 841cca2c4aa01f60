/*
 * Merges bursts of keyed requests into sequential onRun calls: request adds keys to a lock-guarded
 * set and signals a conflated channel, and the single worker launched by start drains that set and
 * passes onRun the union of all keys gathered so far.
 */
package com.quavalia.feature.sync.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Coalesces overlapping sync requests so concurrent triggers
 * collapse into a single sequential run instead of racing.
 */
internal class SyncRequestCoalescer<K : Any>(
    private val scope: CoroutineScope,
    private val minIntervalMs: Long = 0L,
    private val onRun: suspend (Set<K>) -> Unit,
) {
    private val lock = Any()
    private val pending = mutableSetOf<K>()
    /**
     * CONFLATED holds at most one undelivered signal, so any number of requests made during a run
     * produce just one follow-up pass.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)
    private var worker: Job? = null

    fun start() {
        if (worker?.isActive == true) return
        worker = scope.launch {
            for (signal in trigger) {
                val kinds: Set<K> = synchronized(lock) {
                    pending.toSet().also { pending.clear() }
                }
                if (kinds.isNotEmpty()) {
                    onRun(kinds)
                    // This wait after a non-empty run spaces runs at least minIntervalMs apart,
                    // while new requests keep accumulating in pending.
                    if (minIntervalMs > 0) delay(minIntervalMs)
                }
            }
        }
    }

    fun request(vararg kinds: K) {
        if (kinds.isEmpty()) return
        synchronized(lock) { pending.addAll(kinds) }
        trigger.trySend(Unit)
    }

    fun stop() {
        worker?.cancel()
        worker = null
    }
}
