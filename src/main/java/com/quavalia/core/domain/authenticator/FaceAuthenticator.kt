package com.quavalia.core.domain.authenticator

/**
 * Face identification results arrive through the returned session's events channel.
 */
interface FaceAuthenticator {
    /**
     * Opens an identify session.  The returned interface is an event-generator.
     */
    fun openSession(): FaceIdentifySession
}
