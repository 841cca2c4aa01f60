package com.quavalia.core.data.backend

import com.quavalia.core.domain.backend.BaseUrlProvider

/**
 * The default [BaseUrlProvider]: serves the provisioned base URL from the [StartupBackendConfig].
 * A blank provisioned value falls back to the dev base URL.
 */
internal class BaseUrlProviderImpl(private val config: StartupBackendConfig) : BaseUrlProvider {

    /**
     * Whitespace-only values count as blank too, so they also fall back to dev.
     */
    override fun get(): String =
        config.provisionedBaseUrl.ifBlank { "https://api.dev.example/v2" }

}
