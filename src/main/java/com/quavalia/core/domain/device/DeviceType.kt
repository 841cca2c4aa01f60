/*
 * A closed set of three device kinds, so an exhaustive when must handle each one.
 */
package com.quavalia.core.domain.device

sealed interface DeviceType {
    data object Unmanaged: DeviceType

    data object Standalone: DeviceType

    data object Managed: DeviceType
}
