/*
 * Contract for an NFC reader whose reader mode is switched on and off per Activity, with
 * verification outcomes delivered through a channel.
 */
package com.quavalia.core.data.clocking.nfc

import android.app.Activity
import kotlinx.coroutines.channels.ReceiveChannel

interface NfcAuthenticator {
    val verificationResult: ReceiveChannel<NfcAuthenticatorVerifyResult>

    fun enableReaderMode(activity: Activity): Boolean
    fun disableReaderMode(activity: Activity): Boolean
}
