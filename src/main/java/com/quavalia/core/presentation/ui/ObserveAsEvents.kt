/*
 * Provides a helper that screens use to react to one-time events from a view model's flow, tied to
 * the composable's lifecycle.
 */
package com.quavalia.core.presentation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Collects one-shot events from [flow] while the lifecycle is at least STARTED. Collection runs on
 * Dispatchers.Main.immediate, so an event sent while the screen is visible is handled before the
 * next frame and none is lost between stop and start. [key1] and [key2] restart the collection.
 */
@Composable
fun <T> ObserveAsEvents(
    flow: Flow<T>,
    key1: Any? = null,
    key2: Any? = null,
    onEvent: (T) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect restarts when the lifecycle owner or either key changes. The old collection is
    // then cancelled before a new one begins.
    LaunchedEffect(lifecycleOwner.lifecycle, key1, key2) {
        // repeatOnLifecycle cancels the block when the lifecycle drops below STARTED and starts it
        // again on each return to STARTED.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The immediate dispatcher runs onEvent on the main thread right away when collection
            // is already on the main thread, without posting it to the queue first.
            withContext(Dispatchers.Main.immediate) {
                flow.collect(onEvent)
            }
        }
    }
}
