package com.quavalia.feature.activation.data

/**
 * Typed representation of the provisioning QR payload formats:
 *   [RcV2]      v2-… tokens
 *   [RcOffline] Base64 JSON offline activation blobs
 *   [DdConnect] JSON blob with baseUrl and code
 */
sealed interface ProvisioningPayload {
    /** Provisioning token — starts with "v2-". */
    data class RcV2(val token: String) : ProvisioningPayload

    /** Base64-encoded offline activation blob. */
    data class RcOffline(val blob: OfflineActivationBlob) : ProvisioningPayload

    /**
     * Custom QR payload: JSON of DdQrPayload.
     * Carries the base URL and the activation code.
     */
    data class DdConnect(val baseUrl: String, val code: String) : ProvisioningPayload
}
