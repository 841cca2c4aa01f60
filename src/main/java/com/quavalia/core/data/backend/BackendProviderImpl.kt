package com.quavalia.core.data.backend

import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider

/**
 * The default [BackendProvider]: reports the [BackendKind] taken from the [StartupBackendConfig].
 */
internal class BackendProviderImpl(config: StartupBackendConfig) : BackendProvider {

    /**
     * Read once at construction; the kind never changes afterwards.
     */
    override val kind: BackendKind = config.kind

}
