/*
 * Undoes provisioning: deProvision clears the provisioning store first, then all local data.
 */
package com.quavalia.core.data.usecases

import com.quavalia.core.domain.LocalDataCleaner
import com.quavalia.core.domain.ProvisioningStore
import com.quavalia.core.domain.usecases.DeProvisionDeviceUseCase

class DeProvisionDeviceUseCaseImpl(
    private val provisioningStore: ProvisioningStore,
    private val localDataCleaner: LocalDataCleaner,
) : DeProvisionDeviceUseCase {
    override suspend fun deProvision() {
        provisioningStore.clearAll()
        // Runs only if clearAll returned without throwing; an exception there leaves local data in
        // place.
        localDataCleaner.clearAllData()
    }
}
