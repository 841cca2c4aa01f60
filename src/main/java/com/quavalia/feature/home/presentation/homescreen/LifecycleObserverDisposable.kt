/*
 * Returned from a Compose DisposableEffect so the given lifecycle observer is removed from its
 * owner's lifecycle on cleanup.
 */
package com.quavalia.feature.home.presentation.homescreen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
