@file:JvmName("AndroidNfcStatusProviderKt")

package com.quavalia.core.data.clocking.nfc

import com.quavalia.core.domain.cardscan.NfcStatus

/**
 * Pure adapter + dev-flag → [NfcStatus] mapping, usable without an Android context.
 */
fun nfcStatusOf(
    adapterPresent: Boolean,
    adapterEnabled: Boolean,
    virtualReaderAllowed: Boolean,
): NfcStatus = when {
    adapterPresent && adapterEnabled -> NfcStatus.Available
    // Checked before the virtual reader, so a present but disabled adapter reports TurnedOff even
    // when the virtual reader is allowed.
    adapterPresent -> NfcStatus.TurnedOff
    // Without an adapter, an allowed virtual reader stands in as the NFC adapter.
    virtualReaderAllowed -> NfcStatus.Available
    else -> NfcStatus.NotAvailable
}
