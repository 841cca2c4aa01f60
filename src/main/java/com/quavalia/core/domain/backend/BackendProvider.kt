package com.quavalia.core.domain.backend

/** Exposes the backend the running app talks to. */
interface BackendProvider {
    /**
     * Read-only to callers, though an implementation may compute it on each access.
     */
    val kind: BackendKind
}
