/*
 * Card abstraction exposing a cached NDEF message and a transceiver, either of which may be null.
 */
package com.quavalia.core.data.clocking.nfc

import android.nfc.NdefMessage

interface NfcCard {

    val cachedNdefMessage: NdefMessage?

    fun isMifareClassic(): Boolean

    fun transceiver(): DdCard.CardTransceiver?
}
