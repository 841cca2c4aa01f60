package com.quavalia.remoteclocking.crash

/** Immutable snapshot of the environment captured at the time of a crash. */
internal data class CrashEnvironment(
    val timestamp: String,
    val appVersionName: String,
    val appVersionCode: String,
    val androidRelease: String,
    val sdkInt: Int,
    val manufacturer: String,
    val model: String,
    val locale: String,
)
