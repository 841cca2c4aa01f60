package com.quavalia.core.data.clocking.nfc

import android.content.Context
import android.nfc.NfcAdapter

import com.quavalia.core.domain.cardscan.NfcStatus
import com.quavalia.core.domain.cardscan.NfcStatusProvider

/**
 * Concrete [NfcStatusProvider] backed by the platform [NfcAdapter]. Resolves the
 * adapter on every call — no cached adapter handle.
 *
 * The hardware/settings states come from the real adapter; [NfcStatus.NotAvailable]
 * is reported when the device has no adapter, unless the virtual reader is allowed
 * for the `environmentDevelopment` environment, in which case [NfcStatus.Available]
 * is reported instead. The mapping lives in the pure [nfcStatusOf].
 */
class AndroidNfcStatusProvider(private val appContext: Context) : NfcStatusProvider {
    override fun currentStatus(): NfcStatus {
        // Null on devices without NFC hardware; fetched on every call so a changed NFC setting
        // shows on the next check.
        val adapter = NfcAdapter.getDefaultAdapter(appContext)
        return nfcStatusOf(
            adapterPresent = adapter != null,
            adapterEnabled = adapter != null && adapter.isEnabled,
            virtualReaderAllowed = VirtualNfcReader.isAllowed("environmentDevelopment"),
        )
    }
}
