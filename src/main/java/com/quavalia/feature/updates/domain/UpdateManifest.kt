package com.quavalia.feature.updates.domain

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Describes one published APK release as read from the update server.
 */
data class UpdateManifest(
    val versionString: String,       // e.g., "1.0.1"
    val versionCode: Long,           // Integer version code compared against the installed one
    val url: String,                 // URL to download the APK file
    val checksum: String,            // Checksum of the APK file
    val mandatory: Boolean,          // True if the update should be forced
    val releaseDate: Instant? = null, // When the release was published; drives the cellular policy below
) {
    /**
     * Returns whether this update is newer than the current version.
     */
    fun shouldUpdate(currentVersionCode: Long): Boolean {
        // Strictly greater, so an equal version code counts as already up to date.
        return versionCode > currentVersionCode
    }

    /**
     * True when this update was released more than [FORCED_UPDATE_AGE_DAYS] days before [now], so it may be
     * downloaded even over a metered (cellular) network. False when the release date is unknown.
     */
    fun isForcedOnMeteredNetwork(now: Instant): Boolean {
        val released = releaseDate ?: return false
        // Strict comparison: a release exactly 10 days before now is not yet forced, but one
        // released 10 days and one second before is.
        return released.isBefore(now.minus(FORCED_UPDATE_AGE_DAYS, ChronoUnit.DAYS))
    }

    /**
     * Local destination for the APK download in [cacheDir], named after the version string, version code and
     * checksum.
     *
     * @param cacheDir The application cache directory.
     * @return The local destination File for the APK.
     */
    fun getDestinationFilename(cacheDir: File): File {
        // The checksum is part of the name, so a rebuilt APK with the same version gets its own
        // file.
        return File(cacheDir, "remote-clocking-update-$versionString-$versionCode-$checksum.apk")
    }

    companion object {
        /** How old an update must be before it is downloaded over a metered (cellular) connection. */
        const val FORCED_UPDATE_AGE_DAYS = 10L
    }
}
