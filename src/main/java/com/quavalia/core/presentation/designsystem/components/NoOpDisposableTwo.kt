/*
 * Another effect result with an empty dispose, behaving like NoOpDisposableOne.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposableTwo : DisposableEffectResult {
    override fun dispose() = Unit
}
