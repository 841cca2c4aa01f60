/*
 * Serializable response with a required missing list of ClockDto items and no default.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncMissingV2Response(val missing: List<ClockDto>)
