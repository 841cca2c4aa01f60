/*
 * Returns a fixed update-manifest URL, so every call yields the same string.
 */
package com.quavalia.remoteclocking.usecases

import com.quavalia.core.domain.usecases.GetUpdatesManifestUrlUseCase

class GetUpdatesManifestUrlUseCaseImpl : GetUpdatesManifestUrlUseCase {
    override fun execute(): String = "https://downloads.example/updates/rc-app-v2/manifest.development.json"
}
