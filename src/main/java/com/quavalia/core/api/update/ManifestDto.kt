/*
 * Carries an update manifest's version, download URL, checksum and mandatory flag through
 * kotlinx.serialization.
 */
package com.quavalia.core.api.update

import kotlinx.serialization.Serializable

@Serializable
internal data class ManifestDto(
    val versionString: String,
    val versionCode: Int,
    val url: String,
    val checksum: String,
    val mandatory: Boolean,
)
