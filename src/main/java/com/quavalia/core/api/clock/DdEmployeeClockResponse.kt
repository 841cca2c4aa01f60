/*
 * Serializable clock response whose results default to empty and whose server states may be null.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class DdEmployeeClockResponse(
    val results: List<String> = emptyList(),
    val serverStates: List<DdClockServerStateDto?>? = null,
)
