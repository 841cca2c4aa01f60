package com.quavalia.core.domain.face

/** How crop brightness is normalised. */
enum class LumaNormalisation {
    /**
     * Reordering these constants changes their ordinals and comparison order.
     */
    Gamma,
    Clahe,
}
