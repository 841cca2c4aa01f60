package com.quavalia.core.data.clocking.nfc

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef

/** An NFC [NfcCard] backed by a live [Tag]. Delegates transceiver access to [Tag] via `MifareClassic`/`Ndef`. */
class TagNfcCard(
    private val tag: Tag,
) : NfcCard {
    override fun isMifareClassic(): Boolean = tag.techList.contains(MifareClassic::class.java.name)

    /**
     * Reads the NDEF message cached at tag discovery; null when the tag lacks Ndef.
     */
    override val cachedNdefMessage: NdefMessage?
        get() = Ndef.get(tag)?.cachedNdefMessage

    /**
     * Builds a new transceiver on each call.
     */
    override fun transceiver(): DdCard.CardTransceiver? = MifareClassic.get(tag)?.let { DdCard.MifareClassicTransceiver(it) }

    override fun toString(): String = "TagNfcCard($tag)"
}
