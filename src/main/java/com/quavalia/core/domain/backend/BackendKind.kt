package com.quavalia.core.domain.backend

/**
 * Instance-level selector: which backend an app instance talks to.
 */
enum class BackendKind {
    /**
     * Adding a constant forces every exhaustive when over this enum to handle it.
     */
    RC,
    DDConnect
}
