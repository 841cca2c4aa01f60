package com.quavalia.core.data.backend

import com.quavalia.core.domain.backend.BackendKind

/**
 * The backend facts resolved at startup: the active [kind] and the [provisionedBaseUrl].
 */
data class StartupBackendConfig(val kind: BackendKind, val provisionedBaseUrl: String)
