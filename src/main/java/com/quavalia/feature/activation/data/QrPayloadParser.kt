package com.quavalia.feature.activation.data

import java.util.Base64
import kotlinx.serialization.json.Json

object QrPayloadParser {

    /**
     * Extra fields in a payload are ignored instead of failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Attempt to parse [raw] as a provisioning QR payload.
     * Tries v2 → JSON connect payload → Base64 offline blob in that order.
     * Returns null when no format matches.
     */
    fun parse(raw: String): ProvisioningPayload? {
        // Surrounding whitespace would break the prefix check.
        val trimmed = raw.trim()
        if (trimmed.startsWith("v2-")) return ProvisioningPayload.RcV2(trimmed)
        // JSON is tried before Base64 because the lenient MIME decoder could turn JSON text into
        // bytes instead of failing.
        parseDdConnect(trimmed)?.let { return it }
        parseRcOffline(trimmed)?.let { return it }
        return null
    }

    /**
     * Try to parse [raw] as a custom QR payload: JSON(DdQrPayload).
     *
     * Returns null if the content is not a valid connect payload,
     * so the caller can fall through to other formats.
     */
    private fun parseDdConnect(raw: String): ProvisioningPayload.DdConnect? = try {
        val payload = json.decodeFromString<DdQrPayload>(raw)
        if (payload.baseUrl.isBlank() || payload.code.isBlank()) {
            null
        } else {
            ProvisioningPayload.DdConnect(baseUrl = payload.baseUrl, code = payload.code)
        }
    } catch (e: Exception) {
        null
    }

    private fun parseRcOffline(raw: String): ProvisioningPayload.RcOffline? = try {
        // The MIME decoder accepts line breaks and skips characters outside the Base64 alphabet,
        // so wrapped blobs still decode.
        val decoded = String(
            Base64.getMimeDecoder().decode(raw),
            Charsets.UTF_8,
        )
        val blob = json.decodeFromString<OfflineActivationBlob>(decoded)
        if (blob.code.isBlank()) null else ProvisioningPayload.RcOffline(blob)
    } catch (e: Exception) {
        null
    }
}
