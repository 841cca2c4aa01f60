package com.quavalia.core.domain.backend

/** Source of the client's base URL. */
interface BaseUrlProvider {
    /**
     * A function, so an implementation may return a different URL on each call.
     */
    fun get(): String
}
