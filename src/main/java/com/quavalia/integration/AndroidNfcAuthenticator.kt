/*
 * Connects Android NFC reader mode to the NfcAuthenticatorDevice interface and reports progress
 * through a StateFlow. initialize turns reader mode on for the given Activity, and beginCapture
 * moves the state to Detecting. The platform then calls onTagDiscovered, which reads the first
 * NDEF text record of a MIFARE Classic tag into lastTag. A read during Detecting sets CaptureReady
 * or CaptureFailed. acknowledgeCapture returns lastTag and rearms Detecting, and finishCapture
 * sets Ready.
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

import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

import okhttp3.internal.Util

import timber.log.Timber

class AndroidNfcAuthenticator(applicationContext: Context) :
    NfcAuthenticatorDevice,
    NfcAdapter.ReaderCallback {

    private val authenticatorScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    private var nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(applicationContext)
    /**
     * Holds the bytes of the latest successful read; a failed read does not clear it, so an
     * earlier value or null remains.
     */
    private var lastTag: ByteArray? = null

    private val _state = MutableStateFlow<AuthenticatorState>(AuthenticatorState.Disabled)
    override val state: StateFlow<AuthenticatorState> = _state.asStateFlow()

    override suspend fun initialize(context: Any?): Job = authenticatorScope.launch {
        // The context has to be an Activity, since reader mode is enabled on it below; this
        // replaces the adapter found at construction.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context as Context)
        if(nfcAdapter == null)  {
            Timber.d("NFC adapter not available")
            _state.update { AuthenticatorState.Disabled }
            return@launch
        }
        Timber.d("NFC adapter initialized")


        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

        // Disable reader mode to reset it before enabling.
        try {
            // Disabling first resets any reader mode left active on this Activity, and a failure
            // here does not stop the enable step.
            nfcAdapter!!.disableReaderMode(context as Activity)
            Timber.d("NFC reader mode successfully disabled")
        } catch (e: Exception) {
            Timber.e("Failed to disable reader mode: ${e.message}")
        }


        try {

            // Polls only NFC-A and NFC-B tags with the system sound muted, and routes each
            // discovered tag to onTagDiscovered on this instance.
            nfcAdapter!!.enableReaderMode(context as Activity, this@AndroidNfcAuthenticator, flags, null)
            Timber.d("NFC reader mode successfully enabled")
            // Keeps Detecting so that a capture begun before initialization finished is not reset
            // to Ready.
            _state.update {
                if(it is AuthenticatorState.Detecting) {
                    AuthenticatorState.Detecting
                }else{
                    AuthenticatorState.Ready
                }
            }
        } catch (e: java.lang.Exception) {
            Timber.e("Failed to enable reader mode: ${e.message}")
            _state.update { AuthenticatorState.Disabled }
        }
    }

    override suspend fun disable(): Job = authenticatorScope.launch {
        _state.update { AuthenticatorState.Disabled }
    }

    /**
     * Without an adapter the state stays as it is, so no capture can start.
     */
    override suspend fun beginCapture() {
        if(nfcAdapter != null) {
            Timber.d("Detecting")
            _state.update { AuthenticatorState.Detecting }
        }

    }

    override suspend fun beginVerifyCapture() {
        beginCapture()
    }

    override suspend fun finishCapture() {
        if(nfcAdapter != null) {
            Timber.d("Finish capture")
            _state.update { AuthenticatorState.Ready }
        }
    }

    /**
     * Returns lastTag whatever the current state is, so a value from an earlier read can come back
     * if the latest read failed.
     */
    override fun acknowledgeCapture(): ByteArray? {
        _state.update { AuthenticatorState.Detecting }
        lastTag?.let {
            return it
        } ?: run {
            return null
        }
    }

    /**
     * Throws unless the tag lists MifareClassic among its techs and exposes NDEF; the result is
     * the record text encoded as UTF-8 bytes.
     */
    private suspend fun readTimeId(tag: Tag?): ByteArray {
        if(tag == null) {
            throw Exception("Invalid tag")
        }else{
            val techList = tag.techList
            if (!techList.contains(MifareClassic::class.java.name)) {
                throw Exception("Unsupported tag type")
            }
        }

        var timeId = ""

        val ndef = Ndef.get(tag);
        if (ndef == null) {
            throw Exception("Invalid tag")
        }

        // connect blocks on radio I/O, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            ndef.connect()
        }

        // Use the first well-known text record on the tag
        val ndefMessage = ndef.cachedNdefMessage
        for (record in ndefMessage.records) {
            Timber.d("Checking record $record")
            if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(
                    NdefRecord.RTD_TEXT
                )
            ) {
                val payload = record.payload
                // In the first payload byte, bit 7 selects UTF-16 and the low six bits give the
                // language-code length. For example, a first byte of 0x02 with the code "en" means
                // UTF-8 text that starts at offset 3 and runs for size minus 3 bytes.
                val textEncoding =
                    if ((payload[0].toInt() and 128) == 0) "UTF-8" else "UTF-16"
                val languageCodeLength = payload[0].toInt() and 0x3f
                val len = payload.size - languageCodeLength - 1
                val charset = Charset.forName(textEncoding)
                timeId = String(
                    payload,
                    languageCodeLength + 1,
                    len,
                    charset
                )
                break
            }
        }

        // Also applies when the tag has no well-known text record or the text is empty.
        if(timeId.isEmpty()) {
            throw Exception("Invalid tag")
        }

        try {
            Util.closeQuietly(ndef)
        } catch (ignored: Exception) {
        }

        return timeId.toByteArray()
    }

    override fun onTagDiscovered(tag: Tag?) {
        Timber.d("onTagDiscovered: $tag")
        authenticatorScope.launch {
            // The tag read runs inside the update lambda, which getAndUpdate can run again if the
            // state changes at the same time, and so read the tag again. A read outside Detecting
            // still sets lastTag but leaves the state unchanged.
            _state.getAndUpdate { current ->
                try {
                    lastTag = readTimeId(tag)
                    if(current is AuthenticatorState.Detecting) {
                        AuthenticatorState.CaptureReady
                    }else{
                        current
                    }
                }catch(e: Throwable) {
                    Timber.e(e)
                    if(current is AuthenticatorState.Detecting) {
                        AuthenticatorState.CaptureFailed
                    }else{
                        current
                    }
                }
            }
        }
    }


}
