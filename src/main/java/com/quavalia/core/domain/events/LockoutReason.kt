/*
 * Renaming a constant changes the value carried in the lockout route.
 */
package com.quavalia.core.domain.events

/** Why the device is locked out; the enum name travels in the lockout route. */
enum class LockoutReason {
    Deactivated,
    ReEnrollRequired
}
