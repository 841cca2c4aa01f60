package com.quavalia.core.domain

import com.quavalia.core.domain.backend.BackendKind

/**
 * Write-side of device provisioning state.
 */
interface ProvisioningStore {
    suspend fun setBaseUrl(baseUrl: String)
    /**
     * Each value is written on its own, while clearAll resets all provisioning state at once.
     */
    suspend fun setBackendKind(kind: BackendKind)

    /**
     * Clears all provisioning state.
     */
    suspend fun clearAll()
}
