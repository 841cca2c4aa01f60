package com.quavalia.feature.sync.data.realtime

import kotlinx.serialization.Serializable

/**
 * One notification row. [type] is the machine-readable signal string
 * (`"LookupsChanged"`, `"ClocksChanged"`, …); [createdAt] is an optional
 * timestamp string.
 *
 * Deliberately lenient: only [type] is required. A row without a
 * `createdAt` still decodes (it's never parsed here anyway).
 */
@Serializable
data class DdNotificationDto(
    val type: String,
    val createdAt: String? = null,
)
