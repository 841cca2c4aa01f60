/*
 * Calls AmbientLight.clear for its owner when the effect is disposed, pairing with readings
 * published under that owner.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.runtime.DisposableEffectResult

import com.quavalia.core.domain.face.AmbientLight

internal class OwnerClearDisposable(
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        AmbientLight.clear(owner)
    }
}
