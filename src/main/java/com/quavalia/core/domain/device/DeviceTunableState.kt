/*
 * Carries one tunable integer hint, fetched through the remote device configuration source.
 */
package com.quavalia.core.domain.device

data class DeviceTunableState(
    val clockMissingSyncBloomFilterSizeHint: Int
)
