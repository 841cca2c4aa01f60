package com.quavalia.core.data.clocking.nfc

/**
 * Make the virtual NFC reader present cards. It is only allowed in the
 * build type named by [ALLOWED_BUILD_TYPE].
 */
interface VirtualNfcReader {
    /** Present [card] to the virtual reader. */
    fun present(card: NfcCard): Boolean

    companion object {
        /** The only build type where the virtual reader is allowed. */
        const val ALLOWED_BUILD_TYPE = "environmentDevelopment"

        /**
         * Exact, case-sensitive match; any other build type name is rejected.
         */
        fun isAllowed(buildType: String): Boolean = buildType == ALLOWED_BUILD_TYPE
    }
}
