package com.quavalia.feature.updates.data

import com.quavalia.feature.updates.domain.UpdateManifest
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The update manifest as the update server publishes it. [checksum] is the MD5 of the APK as hex;
 * [releaseDate] is an ISO-8601 instant, absent on older manifests.
 */
@Serializable
data class UpdateManifestDto(
    val versionString: String,
    val versionCode: Long,
    val url: String,
    val checksum: String,
    val mandatory: Boolean = false,
    val releaseDate: String? = null,
)

/**
 * Maps the published manifest to the domain's [UpdateManifest].
 */
fun fromDto(dto: UpdateManifestDto): UpdateManifest = UpdateManifest(
    versionString = dto.versionString,
    versionCode = dto.versionCode,
    url = dto.url,
    checksum = dto.checksum,
    mandatory = dto.mandatory,
    releaseDate = dto.releaseDate?.let(Instant::parse),
)
