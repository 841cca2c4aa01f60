package com.quavalia.core.domain.session

/**
 * Device/account-level information that persists across user sessions.
 */
data class SessionInformation(
    val accountName: String,
)
