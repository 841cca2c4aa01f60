/*
 * Tags from the platform reader-mode callback and virtual cards handed to present both reach
 * onCard, and differ only in how a card transceiver is obtained. Clocking verification runs on a
 * private IO scope whose SupervisorJob keeps one failed launch from cancelling the others. Each
 * outcome goes into one buffered channel that the caller drains. enableReaderMode and
 * disableReaderMode look up the default adapter on each call and keep no record of the activity.
 */
package com.quavalia.core.data.clocking.nfc

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag

import com.quavalia.core.data.BuildConfig
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider

import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * [NfcAuthenticator] backed by the platform NFC reader mode, and the one [VirtualNfcReader]
 * through which the debug hooks present card images.
 *
 * A card is routed when it is detected: while the [cardScanner] is in scan mode it reads the
 * card for enrolment; otherwise the card is verified for clocking ([ddCardVerification] on the
 * DD backend, which falls back to the Time ID record, [legacyTimeIdVerification] on RC) and the
 * outcome is sent on [verificationResult], preceded by
 * [NfcAuthenticatorVerifyResult.Processing].
 */
class AndroidNfcAuthenticatorImpl(
    context: Context,
    private val backendProvider: BackendProvider,
    private val ddCardVerification: DdCardVerification,
    private val legacyTimeIdVerification: LegacyTimeIdVerification,
    private val cardScanner: CardScannerImpl,
    private val transceiverFactory: CardTransceiverFactory,
) : NfcAuthenticator, VirtualNfcReader {

    /**
     * Only the application context is kept, so this object does not hold on to the Context it was
     * built with.
     */
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Channel.BUFFERED gives a default-size buffer; once it is full, send suspends the verifying
     * coroutine until a result is received, so results are held rather than dropped.
     */
    private val results = Channel<NfcAuthenticatorVerifyResult>(Channel.BUFFERED)

    /**
     * Exposed as a ReceiveChannel, so consumers can read results but not send them.
     */
    override val verificationResult: ReceiveChannel<NfcAuthenticatorVerifyResult> = results

    /** Listens for NFC-A and NFC-B tags on [activity], without platform sounds. */
    override fun enableReaderMode(activity: Activity): Boolean {
        // A device without an NFC adapter gets false here, without an exception.
        val adapter = NfcAdapter.getDefaultAdapter(appContext) ?: return false
        return try {
            adapter.enableReaderMode(
                activity,
                ::onTagDiscovered,
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null,
            )
            true
        } catch (e: Exception) {
            Timber.e(e, "Failed to enable reader mode")
            false
        }
    }

    override fun disableReaderMode(activity: Activity): Boolean {
        val adapter = NfcAdapter.getDefaultAdapter(appContext) ?: return false
        return try {
            adapter.disableReaderMode(activity)
            true
        } catch (e: Exception) {
            Timber.e(e, "Failed to disable reader mode")
            false
        }
    }

    /** Presents a virtual card as if it was tapped; refused outside the allowed build type. */
    override fun present(card: NfcCard): Boolean {
        // A virtual card skips reader mode and enters the same routing as a tapped tag, using its
        // own transceiver.
        if (!VirtualNfcReader.isAllowed(BuildConfig.BUILD_TYPE)) return false
        onCard(card) { card.transceiver() }
        return true
    }

    private fun onTagDiscovered(tag: Tag) {
        Timber.d("onTagDiscovered: $tag")
        onCard(TagNfcCard(tag)) { transceiverFactory.create(tag) }
    }

    private fun onCard(card: NfcCard, transceiver: () -> DdCard.CardTransceiver?) {
        routeTag(
            isScanMode = { cardScanner.isScanMode },
            onScan = { cardScanner.onTag(transceiver) },
            onClock = {
                scope.launch {
                    // Both sends happen in one coroutine, so each card's Processing is sent before
                    // its own result.
                    results.send(NfcAuthenticatorVerifyResult.Processing)
                    results.send(verify(card))
                }
            },
        )
    }

    private suspend fun verify(card: NfcCard): NfcAuthenticatorVerifyResult {
        // The same timestamp goes to safeNfcVerify and to the verification, so both see one
        // instant.
        val timestamp = ZonedDateTime.now()
        // The when has no else branch, so a new BackendKind needs a branch here before this
        // compiles.
        val verification: CardVerification = when (backendProvider.kind) {
            BackendKind.DDConnect -> ddCardVerification
            BackendKind.RC -> legacyTimeIdVerification
        }
        return safeNfcVerify(timestamp) { verification.verify(card, timestamp) }
    }
}
