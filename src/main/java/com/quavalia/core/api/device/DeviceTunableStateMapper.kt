/*
 * Converts a GetDeviceTunableStateResponse into the domain DeviceTunableState by copying its
 * single field across unchanged.
 */
package com.quavalia.core.api.device

import com.quavalia.core.domain.device.DeviceTunableState

fun GetDeviceTunableStateResponse.fromDto(): DeviceTunableState =
    DeviceTunableState(
        clockMissingSyncBloomFilterSizeHint = clockMissingSyncBloomFilterSizeHint,
    )
