package com.quavalia.feature.updates.domain

/**
 * The moment an update check is triggered, which drives how a metered connection is treated for the download.
 */
enum class UpdateCheckSource {
    /** The automatic check performed when the app starts. */
    Startup,

    /** A check requested explicitly by the user. */
    Manual,
}
