/*
 * Wraps a lifecycle observer as a Compose effect result, so disposing the effect detaches that
 * observer from the owner's lifecycle.
 */
package com.quavalia.feature.home.presentation.homescreen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class HomeScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    /**
     * Compose calls this when the owning effect leaves composition or restarts.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
