package com.quavalia.core.domain.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * Controls the in-session flashlight preference.
 */
interface FlashSessionState {
    /**
     * Being a StateFlow, collectors get the current value immediately.
     */
    val enabled: StateFlow<Boolean>
    fun toggle()
    fun set(value: Boolean)
}
