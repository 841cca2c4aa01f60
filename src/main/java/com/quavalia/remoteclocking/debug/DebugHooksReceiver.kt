/*
 * Lets broadcasts drive NFC taps and device activation for debugging. onReceive runs handle on a
 * main-thread coroutine and turns its result pair, or any exception, into a result code and
 * message before finishing the broadcast. handle picks a branch by intent action and reads the
 * extras. It then resolves a dependency from Koin and either presents a virtual card to the
 * authenticator's reader or posts an event on the event bus.
 */
package com.quavalia.remoteclocking.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.util.Base64
import com.quavalia.core.data.clocking.nfc.NfcAuthenticator
import com.quavalia.core.data.clocking.nfc.VirtualNfcCard
import com.quavalia.core.data.clocking.nfc.VirtualNfcReader
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import timber.log.Timber

/**
 * Debug hooks driven by broadcasts.
 *
 * Two actions:
 *  - [ACTION_NFC_TAP]: present a virtual card to the NFC authenticator's virtual reader; extras `card`
 *    (Base64 card image dump) and/or `time_id` (sent as a plain-text NDEF record).
 *  - [ACTION_ACTIVATE]: post the given payload as a debug activation event. It is only handled while the
 *    Activate Device screen is showing.
 *
 * The outcome is returned as the result code ([RESULT_OK] / [RESULT_ERROR]) and the result data string.
 */
class DebugHooksReceiver : BroadcastReceiver(), KoinComponent {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can still
        // set the result; finish must run once, and the catch below makes sure it does for any
        // Exception.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            val (code, message) = try {
                handle(intent)
            } catch (e: Exception) {
                Timber.e(e, "Debug hook ${intent.action} failed")
                // Falls back to the exception's class name when there is no message, so the sender
                // never gets an empty reason.
                RESULT_ERROR to "error: ${e.message ?: e::class.java.simpleName}"
            }
            Timber.i("Debug hook ${intent.action}: $message")
            pending.resultCode = code
            pending.resultData = message
            pending.finish()
        }
    }

    /**
     * scopeRegistry is Koin internal API, hence the opt-in.
     */
    @OptIn(KoinInternalApi::class)
    private suspend fun handle(intent: Intent): Pair<Int, String> = when (intent.action) {
        ACTION_NFC_TAP -> {
            val cardBase64 = intent.getStringExtra(EXTRA_CARD)
            // Malformed Base64 throws IllegalArgumentException, which onReceive turns into a
            // RESULT_ERROR reply.
            val card = cardBase64?.let { Base64.decode(it, Base64.DEFAULT) }
            val timeId = intent.getStringExtra(EXTRA_TIME_ID)
            // Uses the receiver's own Koin scope if it has one, otherwise the root scope; this
            // lookup runs before the extras check, so a missing binding fails even for a request
            // with no extras.
            val scope = (this as? KoinScopeComponent)?.scope
                ?: getKoin().scopeRegistry.rootScope
            val authenticator: NfcAuthenticator = scope.get()
            // Only an authenticator that is also a VirtualNfcReader can take a virtual card.
            val reader = authenticator as? VirtualNfcReader
            if (card == null && timeId == null) {
                RESULT_ERROR to "error: give '$EXTRA_CARD' (base64 dump) and/or '$EXTRA_TIME_ID'"
            } else if (reader == null) {
                RESULT_ERROR to "error: NFC authenticator has no virtual reader"
            } else {
                // time_id becomes one English text record; when only card is given, ndef stays
                // null and the card carries just the image.
                val ndef = timeId?.let { NdefMessage(NdefRecord.createTextRecord("en", it)) }
                if (reader.present(VirtualNfcCard(card, ndef))) {
                    RESULT_OK to
                        "card presented (image ${card?.size ?: 0} bytes, time_id ${if (timeId != null) "yes" else "no"})"
                } else {
                    RESULT_ERROR to "error: virtual cards are refused on this build"
                }
            }
        }

        ACTION_ACTIVATE -> {
            val payload = intent.getStringExtra(EXTRA_PAYLOAD)
            // Blank counts as missing, so a payload of only spaces is rejected.
            if (payload.isNullOrBlank()) {
                RESULT_ERROR to "error: missing extra '$EXTRA_PAYLOAD'"
            } else {
                val scope = (this as? KoinScopeComponent)?.scope
                    ?: getKoin().scopeRegistry.rootScope
                val eventBus: EventBus = scope.get()
                eventBus.post(AppEvent.DebugActivationPayload(payload))
                RESULT_OK to "activation payload posted (${payload.length} chars); it is only " +
                    "handled while the Activate Device screen is showing"
            }
        }

        else -> RESULT_ERROR to "error: unknown action ${intent.action}"
    }

    private companion object {
        const val ACTION_NFC_TAP = "com.quavalia.remoteclocking.debug.NFC_TAP"
        const val ACTION_ACTIVATE = "com.quavalia.remoteclocking.debug.ACTIVATE"

        const val EXTRA_CARD = "card"
        const val EXTRA_TIME_ID = "time_id"
        const val EXTRA_PAYLOAD = "payload"

        const val RESULT_OK = 1
        const val RESULT_ERROR = 2
    }
}
