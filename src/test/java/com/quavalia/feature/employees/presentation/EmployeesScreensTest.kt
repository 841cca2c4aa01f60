/*
 * Builds the employees, card scan and employee details view models from the app's Koin modules on
 * the real database and checks the state they show. Each test starts Koin with a loopback backend
 * address and plain SharedPreferences for the activation data; stop clears the cached database.
 * awaitUntil drives the main looper, where the view models' coroutines run, until a condition
 * holds. ddCardImage builds the raw card memory handed to the virtual NFC reader.
 */
package com.quavalia.feature.employees.presentation

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.clocking.nfc.DdCard
import com.quavalia.core.data.clocking.nfc.NfcAuthenticator
import com.quavalia.core.data.clocking.nfc.VirtualNfcCard
import com.quavalia.core.data.clocking.nfc.VirtualNfcReader
import com.quavalia.core.data.di.coreDataModule
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.feature.employees.presentation.di.employeesScreenFeaturePresentationModule
import com.quavalia.remoteclocking.di.appModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The employees and card scan view models as the app's Koin modules join them, on the real database. */
@RunWith(RobolectricTestRunner::class)
class EmployeesScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startApp() {
        startKoin {
            androidContext(app)
            // The last module supplies SharedPreferences from a plain activation_info file.
            modules(
                module { single { StartupBackendConfig(BackendKind.DDConnect, "http://127.0.0.1:9") } },
                appModule, coreDatabaseModule, coreNetworkModule, coreDataModule, employeesScreenFeaturePresentationModule,
                module { single<SharedPreferences> { app.getSharedPreferences("activation_info", Context.MODE_PRIVATE) } },
            )
        }
    }

    @After
    fun stop() {
        // Stops the global context so the next test's startKoin can run.
        stopKoin()
        // getInstance caches the database for the life of the process; the next test gets a new file.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    @Test
    fun `the search filters the employee list and an empty search shows everyone`() {
        runBlocking {
            // Two employees whose first and last names share no letters in sequence, so a search
            // matches only one of them.
            get<LocalEmployeeDataSource>(LocalEmployeeDataSource::class.java).upsertEmployees(
                listOf(employee("e1", 101, "Anna", "Berg"), employee("e2", 202, "Piet", "Smit"))
            )
        }
        val viewModel = get<EmployeesScreenViewModel>(EmployeesScreenViewModel::class.java)
        // The list fills in asynchronously after the view model is made; the test waits for both
        // rows.
        awaitUntil { viewModel.results.value.size == 2 }

        // The lower-case "smi" has to match the last name Smit, so the search matches part of a
        // name and ignores case.
        viewModel.onAction(EmployeesScreenAction.OnSearchValueChanged("smi"))
        awaitUntil { viewModel.results.value.map { it.id } == listOf("e2") }
        // Once the filtered list shows, isLoading has to be false.
        assertEquals(false, viewModel.state.isLoading)

        // An empty search brings both employees back.
        viewModel.onAction(EmployeesScreenAction.OnSearchValueChanged(""))
        awaitUntil { viewModel.results.value.size == 2 }
    }

    @Test
    fun `card scan shows the fields of a virtual card`() {
        val viewModel = get<CardScanViewModel>(CardScanViewModel::class.java)
        // OnResume reaches the view model before any card is presented, as it would on a resumed
        // screen.
        viewModel.onAction(CardScanAction.OnResume)
        // The NFC authenticator the modules bind is the virtual reader, so cards can be handed to
        // it directly.
        val reader = get<NfcAuthenticator>(NfcAuthenticator::class.java) as VirtualNfcReader

        // A card without an employee record cannot be read.
        assertTrue(reader.present(VirtualNfcCard(ByteArray(1024), null)))
        awaitUntil { viewModel.state.scan == CardScanUiState.UnreadableCard }

        // The same reader with a card image holding four fields, in the order the rows are
        // expected.
        assertTrue(reader.present(VirtualNfcCard(ddCardImage("P-7", "42", "Jan", "Jansen"), null)))

        awaitUntil { viewModel.state.scan is CardScanUiState.CardRead }
        // Rows follow the field order; Organisation is null because the image encodes only four
        // fields.
        assertEquals(
            listOf(
                CardRow(CardField.PublicId, "P-7"),
                CardRow(CardField.EmployeeNumber, "42"),
                CardRow(CardField.FirstName, "Jan"),
                CardRow(CardField.LastName, "Jansen"),
                CardRow(CardField.Organisation, null),
            ),
            (viewModel.state.scan as CardScanUiState.CardRead).rows,
        )
    }

    @Test
    fun `employee details of an unknown id show no employee`() {
        // The details view model takes its id from a SavedStateHandle passed as a Koin parameter;
        // "nobody" matches no stored employee.
        val viewModel = get<EmployeeDetailsScreenViewModel>(EmployeeDetailsScreenViewModel::class.java, null) {
            parametersOf(SavedStateHandle(mapOf("id" to "nobody")))
        }
        awaitUntil { !viewModel.state.isLoading }
        // After loading ends, an unknown id leaves employee null.
        assertNull(viewModel.state.employee)
    }

    /**
     * Fills the fields these tests don't check with fixed values; the time id is "T-" and the
     * number, e.g. 101 gives "T-101".
     */
    private fun employee(id: String, number: Int, first: String, last: String) =
        Employee(id, "1", true, true, number, "T-$number", first, last, "", "", "")

    /** Runs the main looper (view model scope) until [done], for at most five seconds. */
    private fun awaitUntil(done: () -> Boolean) {
        // Five seconds from the first call.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            // Checked before each idle, so a condition that never holds fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Runs what is queued on the main looper, where the view model scope continues.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A 1K MIFARE Classic image whose MAD gives sector 1 to the DD AID, holding a DE v1 record. */
    private fun ddCardImage(vararg fields: String): ByteArray {
        // 1024 bytes, that is 64 blocks of 16; every byte stays zero except the MAD entry and the
        // record.
        val image = ByteArray(1024)
        // Bytes 2 and 3 of block 1 hold sector 1's two-byte MAD entry, with the AID written low
        // byte first.
        image[16 + 2] = (DdCard.AID_EMPLOYEE and 0xFF).toByte()
        image[16 + 3] = (DdCard.AID_EMPLOYEE shr 8).toByte()
        // Each field becomes a tag, a length and its bytes, with tags counted from 1; e.g. "P-7"
        // becomes 1, 3 and its three bytes. The length counts characters, which equals the byte
        // count for these ASCII values.
        val tlv = fields.withIndex().fold(ByteArray(0)) { acc, (i, v) ->
            acc + byteArrayOf((i + 1).toByte(), v.length.toByte()) + v.toByteArray()
        }
        // The header is 'D', 'E', version 1 and the TLV length. With the four fields here the TLV
        // is 5+4+5+8 = 22 bytes, so the body is 26.
        val body = byteArrayOf('D'.code.toByte(), 'E'.code.toByte(), 1, tlv.size.toByte()) + tlv
        // The CRC covers the whole body and is appended low byte first. The 28 bytes are copied to
        // offset 64, the first block of sector 1.
        val crc = DdCard.crc16(body)
        (body + byteArrayOf((crc and 0xFF).toByte(), (crc shr 8).toByte())).copyInto(image, 4 * 16)
        return image
    }
}
