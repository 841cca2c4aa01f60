package com.quavalia.feature.activation.data.enroll

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Factory producing a base-URL-agnostic OkHttp Ktor client for the enrollment
 * POST.
 *
 * Installs only ContentNegotiation (JSON, ignoring unknown keys) and a default
 * JSON content type; no auth, logging or retry interceptors.
 */
fun buildDdEnrollHttpClient(): HttpClient = HttpClient(OkHttp) {
    install(ContentNegotiation) {
        json(
            Json {
                // Response fields missing from the model are skipped instead of failing decoding.
                ignoreUnknownKeys = true
            },
        )
    }
    defaultRequest {
        // ContentNegotiation picks its serializer by this content type, so setBody can encode
        // DdEnrollRequest as JSON.
        contentType(ContentType.Application.Json)
    }
}
