/*
 * Exposes online state as a StateFlow, plus mobile-data and recheck calls.
 */
package com.quavalia.core.domain

import kotlinx.coroutines.flow.StateFlow

interface NetworkMonitorService {
    fun initialize()
    fun isOnline(): StateFlow<Boolean>
    fun isOnMobileData(): Boolean
    fun recheckState()
}
