/*
 * Creates a DdCard transceiver for a tag that supports MIFARE Classic, and returns null for any
 * other tag.
 */
package com.quavalia.core.data.clocking.nfc

import android.nfc.Tag
import android.nfc.tech.MifareClassic

/**
 * [CardTransceiverFactory] backed by the raw [MifareClassic] tech.
 *
 * Returns null when the tag does not support MIFARE Classic.
 */
class MifareClassicTransceiverFactory : CardTransceiverFactory {

    override fun create(tag: Tag): DdCard.CardTransceiver? =
        MifareClassic.get(tag)?.let { DdCard.MifareClassicTransceiver(it) }
}
