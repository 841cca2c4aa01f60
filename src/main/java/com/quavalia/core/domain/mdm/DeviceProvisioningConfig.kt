package com.quavalia.core.domain.mdm

/**
 * Sealed interface for vendor-specific device provisioning configuration.
 *
 * Implementations represent the structured configuration payloads that different
 * MDM vendors deliver to managed devices. Each version acts as a discriminator
 * so consumers can distinguish config formats at runtime.
 *
 * The MDMProviderAdapter exposes this type via getProvisioningConfig(), allowing
 * provisioning use cases to consume vendor-specific configs without importing any
 * vendor SDK types.
 */
sealed interface DeviceProvisioningConfig
