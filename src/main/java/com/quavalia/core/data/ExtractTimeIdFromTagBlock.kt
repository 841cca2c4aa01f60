package com.quavalia.core.data

import android.nfc.tech.Ndef

/**
 * Connects to an NFC tag.
 *
 * @property ndef The Ndef instance used to interact with the NFC tag.
 */
internal class ExtractTimeIdFromTagBlock(private val ndef: Ndef) {

    suspend operator fun invoke() {
        // Blocking I/O that throws IOException if the tag is lost.
        ndef.connect()
    }
}
