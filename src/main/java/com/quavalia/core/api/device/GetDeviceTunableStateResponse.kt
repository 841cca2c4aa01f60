/*
 * Serializable response carrying only the size hint that fromDto copies into DeviceTunableState.
 */
package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

@Serializable
data class GetDeviceTunableStateResponse(
    val clockMissingSyncBloomFilterSizeHint: Int,
)
