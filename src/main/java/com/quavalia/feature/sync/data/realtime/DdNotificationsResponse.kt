package com.quavalia.feature.sync.data.realtime

import kotlinx.serialization.Serializable

/**
 * Top-level notifications response. `notifications` is never null: a missing
 * key decodes to an empty list.
 */
@Serializable
data class DdNotificationsResponse(
    val notifications: List<DdNotificationDto> = emptyList(),
)
