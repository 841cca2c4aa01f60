package com.quavalia.remoteclocking.usecases

import com.quavalia.core.domain.usecases.GetSocketUriUseCase

class GetSocketUriUseCaseImpl : GetSocketUriUseCase {
    override val baseUrl: String
        get() = "https://api.dev.example"
    override val path: String
        get() = "/v2/socket.io"
}
