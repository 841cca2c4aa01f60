package com.quavalia.core.data.usecases

import com.quavalia.core.domain.DdTokenStorage
import com.quavalia.core.domain.ProvisioningStore
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV2
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.core.domain.usecases.MaybeMigrateToDdUseCase
import timber.log.Timber

/**
 * Persist MDM-delivered DDConnect tokens to storage and flip the
 * provisioned [BackendKind] to DDConnect.
 *
 * Reads [MDMProviderAdapter.getProvisioningConfig]. Returns unchanged for
 * a non-V2 config, or when the active backend is not RC.
 *
 * Only switches backends when the current provisioning is RC and the MDM
 * has V2 tokens. The switch is persisted; the current process keeps
 * running against RC until restart.
 */
class MaybeMigrateToDdUseCaseImpl(
    private val mdmProviderAdapter: MDMProviderAdapter,
    private val backendProvider: BackendProvider,
    private val provisioningStore: ProvisioningStore,
    private val ddTokenStorage: DdTokenStorage,
) : MaybeMigrateToDdUseCase {
    override suspend fun execute() {
        // Checked before querying the MDM, so non-RC backends never call the adapter.
        if (backendProvider.kind != BackendKind.RC) return
        val config = mdmProviderAdapter.getProvisioningConfig()
        if (config !is DeviceProvisioningConfigV2) return

        // MDM handed us tokens — persist them, then flip the provisioned
        // backend.
        ddTokenStorage.setAccessToken(config.accessToken)
        ddTokenStorage.setRefreshToken(config.refreshToken)
        // Expiries are cleared so values from a previous token pair are not applied to the new
        // tokens.
        ddTokenStorage.setAccessTokenExpiry(null)
        ddTokenStorage.setRefreshTokenExpiry(null)
        // Persist the host delivered by the MDM.
        provisioningStore.setBaseUrl(config.baseUrl)
        // Backend kind is written last; if an earlier write throws, the device stays RC and the
        // next run retries.
        provisioningStore.setBackendKind(BackendKind.DDConnect)
        Timber.i("MDM migrated this device to DD Connect; persisted DDConnect (restart to apply).")
    }
}
