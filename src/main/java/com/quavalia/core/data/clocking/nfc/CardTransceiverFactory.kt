package com.quavalia.core.data.clocking.nfc

import android.nfc.Tag

/**
 * Maps an [android.nfc.Tag] to a [DdCard.CardTransceiver] bound to that tag.
 */
fun interface CardTransceiverFactory {
    /**
     * DdCard.read closes any transceiver passed to it, after one read.
     */
    fun create(tag: Tag): DdCard.CardTransceiver?
}
