/*
 * Checks that NFC card reads resolve to an employee under Robolectric, with no real card or reader
 * involved. Most tests build an AndroidNfcAuthenticatorImpl whose DD card verification falls back
 * to legacy Time ID verification. A VirtualNfcCard, made from a MIFARE Classic memory image plus
 * an optional NDEF message, is handed to present(), and the results are read in order from
 * verificationResult. The last test instead feeds a resume event through an event bus and watches
 * the state that NfcAuthenticatorImpl publishes.
 */
package com.quavalia.core.data.clocking.nfc

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import com.quavalia.core.data.NfcAuthenticatorImpl
import com.quavalia.core.domain.authenticator.AuthenticatorState
import android.nfc.NdefRecord
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NfcCardClockingTest {

    /**
     * The only known employee: id "emp-1" is what the DD record carries, and Time ID "T-17" is
     * what the NDEF fallback carries.
     */
    private val anna = Employee("emp-1", "1", true, true, 17, "T-17", "Anna", "Berg", "", "", "")

    @Test
    fun `a DD card image presented to the virtual reader identifies its employee`() = runBlocking {
        val reader = authenticator(BackendKind.DDConnect)
        // A read yields two results in order: Processing first, then the outcome.
        assertTrue(reader.present(VirtualNfcCard(ddCardImage("emp-1"), null)))
        assertEquals(NfcAuthenticatorVerifyResult.Processing, reader.next())
        assertEquals(anna, (reader.next() as NfcAuthenticatorVerifyResult.Success).employee)
    }

    @Test
    fun `on DD a card without a valid DD record falls back to its Time ID`() = runBlocking {
        // Offset 69 is body byte 5, the id-length byte; changing it makes the stored CRC mismatch,
        // so the DD path rejects the record.
        val image = ddCardImage("emp-1").also { it[4 * 16 + 5] = 0x7f } // breaks the record's CRC
        val reader = authenticator(BackendKind.DDConnect)
        reader.present(VirtualNfcCard(image, timeIdMessage("T-17")))
        reader.next()
        assertEquals(anna, (reader.next() as NfcAuthenticatorVerifyResult.Success).employee)
    }

    @Test
    fun `the reader-mode NFC authenticator tells observers the state it enters on resume`() = runBlocking {
        val events = MutableSharedFlow<AppEvent>()
        val nfc = NfcAuthenticatorImpl(object : EventBus {
            override val events = events
            override suspend fun post(event: AppEvent) = events.emit(event)
        }, employees(anna))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The shared flow has no replay, so an event emitted before anyone collects is lost; wait
        // until two collectors are attached.
        withTimeout(5_000) { events.subscriptionCount.first { it == 2 } }
        events.emit(AppEvent.ActivityLifecycleEventResume(Robolectric.buildActivity(Activity::class.java).setup().get()))
        // Skips the initial Disabled value and expects the first other state after resume to be
        // Idle.
        assertEquals(AuthenticatorState.Idle, withTimeout(5_000) { nfc.state.first { it != AuthenticatorState.Disabled } })
    }

    /**
     * Bounds each receive so a missing result fails the test instead of hanging it.
     */
    private suspend fun AndroidNfcAuthenticatorImpl.next() =
        withTimeout(5_000) { verificationResult.receive() }

    private fun authenticator(kind: BackendKind): AndroidNfcAuthenticatorImpl {
        // One repository backs both verifications, so DD ids and Time IDs are looked up against
        // the same list.
        val repository = employees(anna)
        val legacy = LegacyTimeIdVerification(repository)
        return AndroidNfcAuthenticatorImpl(
            RuntimeEnvironment.getApplication(),
            object : BackendProvider { override val kind = kind },
            DdCardVerification(repository, fallback = legacy),
            legacy,
            CardScannerImpl(),
            MifareClassicTransceiverFactory(),
        )
    }

    private fun timeIdMessage(timeId: String) = NdefMessage(NdefRecord.createTextRecord("en", timeId))

    /** A 1K MIFARE Classic image whose MAD gives sector 1 to the DD AID, holding a DE v1 record. */
    private fun ddCardImage(publicId: String): ByteArray {
        val image = ByteArray(1024)
        // Block 1 holds the MAD; bytes 2 and 3 are sector 1's entry, written as the AID in
        // little-endian order.
        image[16 + 2] = (DdCard.AID_EMPLOYEE and 0xFF).toByte()
        image[16 + 3] = (DdCard.AID_EMPLOYEE shr 8).toByte()
        val id = publicId.toByteArray()
        // Layout: 'D','E', version 1, length of the rest, tag 0x01, id length, id; for "emp-1"
        // that is 11 bytes.
        val body = byteArrayOf('D'.code.toByte(), 'E'.code.toByte(), 1, (2 + id.size).toByte(), 0x01, id.size.toByte()) + id
        val crc = DdCard.crc16(body)
        (body + byteArrayOf((crc and 0xFF).toByte(), (crc shr 8).toByte())).copyInto(image, 4 * 16)
        return image
    }

    private fun employees(vararg list: Employee): EmployeeRepository {
        // Any repository method other than the two below throws, naming the method that was
        // called.
        val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EmployeeRepository::class.java)) { _, m, _ ->
            throw UnsupportedOperationException(m.name)
        } as EmployeeRepository
        return object : EmployeeRepository by unused {
            /**
             * Returns null when no employee matches.
             */
            override suspend fun getById(id: String) = list.find { it.id == id }
            override suspend fun getByTimeId(timeId: String) = list.find { it.timeId == timeId }
        }
    }
}
