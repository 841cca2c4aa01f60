/*
 * Serializable QR contents; every field has a default, so absent keys still decode.
 */
package com.quavalia.feature.activation.data

import kotlinx.serialization.Serializable

@Serializable
data class DdQrPayload(
    val v: Int = 0,
    val baseUrl: String = "",
    val code: String = ""
)
