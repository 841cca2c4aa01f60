/*
 * Supplies the socket endpoint as a base URL and a separate path, which starts with a slash.
 */
package com.quavalia.remoteclocking.usecases

import com.quavalia.core.domain.usecases.GetSocketUriUseCase

class GetSocketUriUseCaseImpl : GetSocketUriUseCase {
    override fun getBaseUrl(): String = "https://api.dev.example"
    override fun getPath(): String = "/v2/socket.io"
}
