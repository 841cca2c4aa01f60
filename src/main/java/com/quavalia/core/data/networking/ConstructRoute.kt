package com.quavalia.core.data.networking

/**
 * The absolute URL of an API [path] (which starts with "/") on the current base URL of [ApiBaseUrl].
 */
fun constructRoute(path: String): String = ApiBaseUrl.resolver() + path
