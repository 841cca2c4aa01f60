package com.quavalia.core.data.clocking.nfc

import android.nfc.NdefMessage

/**
 * A virtual [NfcCard] wrapping an optional stored **MIFARE Classic image** (1024/4096 bytes, served by an
 * in-memory [MifareImageTransceiver]) and an optional **NDEF message**.
 */
class VirtualNfcCard(
    image: ByteArray?,
    override val cachedNdefMessage: NdefMessage?,
) : NfcCard {
    /**
     * The card keeps its own copy, so later changes to the caller's array do not alter it.
     */
    private val image: ByteArray? = image?.copyOf()

    init {
        if (image != null) require(MifareImageTransceiver.isValidSize(image.size)) { "card image must be 1024 or 4096 bytes" }
    }

    /**
     * True with either an image or an NDEF message, even when transceiver() returns null.
     */
    override fun isMifareClassic(): Boolean = image != null || cachedNdefMessage != null

    override fun transceiver(): DdCard.CardTransceiver? = image?.let { MifareImageTransceiver(it) }

    override fun toString(): String = "VirtualNfcCard(image=${image?.size ?: 0} bytes, ndef=${cachedNdefMessage != null})"
}
