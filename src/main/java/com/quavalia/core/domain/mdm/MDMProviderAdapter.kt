package com.quavalia.core.domain.mdm

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * MDM-provider-agnostic abstraction for device management.
 *
 * Consumers use this interface instead of vendor-specific types.
 */
interface MDMProviderAdapter {

    /** Whether this device is managed by the MDM provider. */
    fun isManagedDevice(): Boolean

    /** The current provisioning configuration from the MDM provider, if available. */
    fun getProvisioningConfig(): DeviceProvisioningConfig?

    /** Current connection state to the MDM provider's SDK. */
    val connected: StateFlow<Boolean>

    /** Emits whenever the managed app configuration changes at runtime. */
    val configChanges: SharedFlow<Unit>

    /**
     * Indicates whether the MDM provider SDK is safe to call on this device.
     */
    val isAvailable: Boolean

    /**
     * Initializes the MDM provider SDK and connects to the provider service.
     *
     * @return true if initialization succeeded, false otherwise.
     */
    fun initialize(): Boolean
}
