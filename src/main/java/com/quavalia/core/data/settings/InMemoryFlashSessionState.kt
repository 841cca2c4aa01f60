package com.quavalia.core.data.settings

import com.quavalia.core.domain.settings.FlashSessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-lifetime flash state, starting from [initial]. Changes are
 * kept in memory only and are not written to disk.
 */
class InMemoryFlashSessionState(initial: Boolean) : FlashSessionState {
    private val _enabled = MutableStateFlow(initial)
    override val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    override fun set(value: Boolean) {
        _enabled.value = value
    }

    override fun toggle() {
        // update retries its compare-and-set, so concurrent toggles each flip the value once
        // rather than losing a flip.
        _enabled.update { !it }
    }
}
