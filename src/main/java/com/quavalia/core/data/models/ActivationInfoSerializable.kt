/*
 * Bundles an activation's session token, account, device and user identifiers, and login
 * credentials for kotlinx serialization.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ActivationInfoSerializable(
    val sessionToken: String,
    val accountId: String,
    val deviceId: String,
    val userId: String,
    val username: String,
    val password: String,
)
