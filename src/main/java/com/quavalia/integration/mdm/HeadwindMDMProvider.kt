/*
 * Connects the MDM agent's client library to the app's MDM abstraction. initialize connects with
 * this object as the event handler, and the library's callbacks then drive the connected state and
 * the config-change signal. Provisioning data is read only while connected, key by key through
 * MdmProvisioningResolver, and a device counts as managed exactly when that yields a config.
 */
package com.quavalia.integration.mdm

import android.content.Context
import com.hmdm.HeadwindMDM
import com.quavalia.core.domain.mdm.DeviceProvisioningConfig
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * [MDMProviderAdapter] over the MDM agent's client library.
 *
 * The managed app preferences the agent hands over are read through [MdmProvisioningResolver].
 */
class HeadwindMDMProvider(
    private val context: Context,
) : MDMProviderAdapter, HeadwindMDM.EventHandler {

    private val headwindMDM = HeadwindMDM.getInstance()

    private val _connected = MutableStateFlow(false)
    override val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * With one extra buffer slot, tryEmit from the callback never suspends. A change that arrives
     * while a slow collector still holds the previous one is dropped rather than queued.
     */
    private val _configChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val configChanges: SharedFlow<Unit> = _configChanges.asSharedFlow()

    override val isAvailable: Boolean
        get() = true

    /**
     * Any connection failure, including a Throwable from the library, is logged and returned as
     * false, never thrown to the caller.
     */
    override fun initialize(): Boolean {
        if (headwindMDM.isConnected()) return true
        return try {
            headwindMDM.connect(context, this)
        } catch (e: Throwable) {
            Timber.e(e, "MDM agent connection failed")
            false
        }
    }

    override fun isManagedDevice(): Boolean = getProvisioningConfig() != null

    override fun getProvisioningConfig(): DeviceProvisioningConfig? {
        if (!headwindMDM.isConnected()) return null
        return MdmProvisioningResolver.resolve { key -> headwindMDM.queryAppPreference(key) }
    }

    override fun onHeadwindMDMConnected() {
        _connected.value = true
    }

    override fun onHeadwindMDMDisconnected() {
        _connected.value = false
    }

    override fun onHeadwindMDMConfigChanged() {
        _configChanges.tryEmit(Unit)
    }
}
