/*
 * Decides whether the device counts as activated. It first checks the active backend kind's stored
 * credentials. Failing that, it accepts a standalone device whose session token equals "offline".
 */
package com.quavalia.core.data.usecases

import com.quavalia.core.domain.DdTokenStorage
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.usecases.IsDeviceActivatedUseCase

class IsDeviceActivatedUseCaseImpl(
    private val sessionStorage: SessionStorage,
    private val backendProvider: BackendProvider,
    private val ddTokenStorage: DdTokenStorage,
) : IsDeviceActivatedUseCase {
    override suspend fun execute(): Boolean {
        // DDConnect is judged only by the presence of a refresh token, not an access token. RC is
        // judged only by stored credentials.
        val hasCredentials = when (backendProvider.kind) {
            BackendKind.DDConnect -> ddTokenStorage.getRefreshToken() != null
            BackendKind.RC -> sessionStorage.getCredentials() != null
        }
        if (hasCredentials) return true
        return sessionStorage.getDeviceType() == DeviceType.Standalone &&
            sessionStorage.getSessionToken() == "offline"
    }
}
