/*
 * Connects Android NFC reader mode to the app's authenticator interface, reports progress through
 * a state flow and reads a text identifier from tags. initialize stores the Activity and sets
 * Ready or Disabled depending on whether an adapter exists. beginVerifyCapture starts reader mode
 * and moves to Detecting. onTagDiscovered keeps the tag and moves Detecting to CaptureReady.
 * acknowledgeCapture then reads the kept tag's NDEF text and returns it as UTF-8 bytes. initialize
 * must run before enable or disable, because both use the lateinit activity.
 */
package com.quavalia.integration

import android.app.Activity
import android.content.Context
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.NfcAuthenticatorDevice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import timber.log.Timber

class AndroidNfcNfcAuthenticator(applicationContext: Context) : NfcAuthenticatorDevice, NfcAdapter.ReaderCallback {
    private val authenticatorScope = CoroutineScope(Dispatchers.IO)
    /**
     * getDefaultAdapter returns null on devices without NFC, so every method checks for null
     * before using it.
     */
    private val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)

    /**
     * Set only by initialize. If enable or disable runs first, the access throws and their catch
     * blocks only log it.
     */
    private lateinit var rootActivity: Activity
    /**
     * Written by the reader callback and never cleared, so calling acknowledgeCapture again
     * re-reads the same tag.
     */
    private var lastTag: Tag? = null

    private val _state: MutableStateFlow<AuthenticatorState> = MutableStateFlow(AuthenticatorState.Disabled)
    override val state: StateFlow<AuthenticatorState> = _state.asStateFlow()

    override suspend fun initialize(context: Any): Job {
        rootActivity = context as Activity

        return authenticatorScope.launch {
            if (nfcAdapter == null) {
                Timber.d("NFC adapter not available")
                _state.update { AuthenticatorState.Disabled }
            } else {
                Timber.d("NFC adapter initialized")
                _state.update { AuthenticatorState.Ready }
            }
        }
    }

    private fun enable() {
        try {
            if (nfcAdapter != null) {
                // The flags limit polling to NFC-A and NFC-B and silence the platform sound; no
                // extras bundle is passed.
                nfcAdapter.enableReaderMode(rootActivity,
                    this,
                    (NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS),
                    null)
                Timber.d("Started reader mode. Authenticator ready.")
                _state.update { AuthenticatorState.Ready }
            }
        } catch (t: Throwable) {
            Timber.e(t)
        }
    }

    override suspend fun disable(): Job {
        return authenticatorScope.launch {
            try {
                // The state changes before disableReaderMode, so observers see Disabled even if
                // that call throws.
                _state.update { AuthenticatorState.Disabled }
                if (nfcAdapter != null) {
                    nfcAdapter.disableReaderMode(rootActivity)
                }
            } catch (e: Throwable) {
                Timber.e(e)
            }
        }
    }

    override suspend fun beginCapture() {
        if (nfcAdapter != null) {
            _state.update { AuthenticatorState.Detecting }
        }
    }

    override suspend fun beginVerifyCapture() {
        enable()
        if (nfcAdapter != null) {
            beginCapture()
        }
    }

    override suspend fun finishCapture() {
        if (nfcAdapter != null) {
            _state.update { AuthenticatorState.Ready }
        }
    }

    override fun acknowledgeCapture(): ByteArray? {
        // Reset first so the next discovered tag can raise CaptureReady again; this happens even
        // when no tag is stored and null is returned.
        _state.update { AuthenticatorState.Detecting }
        val tag = lastTag ?: return null

        var timerId = ""
        try {
            for (tech in tag.techList) {
                // Only tags listing MifareClassic are read; any other tag, or one without a text
                // record, gives an empty array.
                if (tech == MifareClassic::class.java.name) {
                    val ndef = Ndef.get(tag)
                    ndef.connect()
                    // If several text records exist, the last one overwrites timerId.
                    for (record in ndef.cachedNdefMessage.records) {
                        if (
                            record.tnf == NdefRecord.TNF_WELL_KNOWN &&
                            record.type.contentEquals(NdefRecord.RTD_TEXT)
                        ) {
                            // Status byte: bit 7 selects the encoding, the low 6 bits give the language code length
                            val textEncoding = if ((record.payload[0].toInt() and 0x80) == 0) Charsets.UTF_8 else Charsets.UTF_16
                            // Example: status byte 0x02 means UTF-8 with a two-byte language code,
                            // so a 7-byte payload gives textLength 4, starting at offset 3.
                            val languageCodeLength = record.payload[0].toInt() and 0x3F
                            val textLength: Int = record.payload.size - languageCodeLength - 1
                            timerId = String(record.payload, languageCodeLength + 1, textLength, textEncoding)
                        }
                    }
                    ndef.close()
                    // Stops after the first matching tech entry, so the tag is read once.
                    break
                }
            }
        } catch (t: Throwable) {
            Timber.e(t)
            // Any failure, such as connect, I/O or a missing cached message, yields null, which
            // callers can tell apart from an empty identifier.
            return null
        }

        return timerId.toByteArray(Charsets.UTF_8)
    }

    override fun onTagDiscovered(tag: Tag?) {
        Timber.d("onTagDiscovered: $tag")
        lastTag = tag
        // Only Detecting becomes CaptureReady; in any other state the tag is still stored but no
        // capture is signalled.
        _state.update { if (it is AuthenticatorState.Detecting) AuthenticatorState.CaptureReady else it }
    }
}
