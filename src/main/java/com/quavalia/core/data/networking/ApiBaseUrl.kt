package com.quavalia.core.data.networking

/**
 * Single place for the v2 API base URL.
 *
 * [resolver] can be replaced to point data sources at another environment.
 */
object ApiBaseUrl {

    /**
     * Volatile so a resolver swapped on one thread is seen by others.
     */
    @Volatile
    var resolver: () -> String = { "https://api.dev.worktime.example/v2" }
}
