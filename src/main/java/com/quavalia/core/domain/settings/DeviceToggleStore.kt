package com.quavalia.core.domain.settings

/**
 * Device-level boolean preferences.
 *
 * Sibling of [FlashSessionState].
 */
interface DeviceToggleStore {
    /**
     * Unlike FlashSessionState, these are plain properties with no change stream.
     */
    var flashEnabled: Boolean
    var livenessEnabled: Boolean
}
