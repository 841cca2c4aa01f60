/*
 * Declares suspending getters and setters for the device configuration, device type, credentials,
 * account name and session token; every setter accepts null.
 */
package com.quavalia.core.domain

import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.device.DeviceType

interface SessionStorage {
    suspend fun getConfiguration(): DeviceConfiguration?
    suspend fun setConfiguration(configuration: DeviceConfiguration?)

    suspend fun getDeviceType(): DeviceType?
    suspend fun setDeviceType(deviceType: DeviceType?)

    suspend fun getCredentials(): DeviceCredentials?
    suspend fun setCredentials(credentials: DeviceCredentials?)

    /**
     * Unlike the other getters, this returns a non-null String even though setAccountName accepts
     * null.
     */
    suspend fun getAccountName(): String
    suspend fun setAccountName(accountName: String?)

    suspend fun getSessionToken(): String?
    suspend fun setSessionToken(token: String?)
}
