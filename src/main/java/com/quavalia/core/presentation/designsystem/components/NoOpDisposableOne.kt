/*
 * A disposable effect result whose dispose does nothing at all.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposableOne : DisposableEffectResult {
    override fun dispose() = Unit
}
