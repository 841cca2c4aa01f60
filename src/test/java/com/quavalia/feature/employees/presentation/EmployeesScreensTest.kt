package com.quavalia.feature.employees.presentation

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.data.EmployeeRepositoryImpl
import com.quavalia.core.data.clocking.nfc.AndroidNfcAuthenticatorImpl
import com.quavalia.core.data.clocking.nfc.CardScannerImpl
import com.quavalia.core.data.clocking.nfc.DdCard
import com.quavalia.core.data.clocking.nfc.DdCardVerification
import com.quavalia.core.data.clocking.nfc.LegacyTimeIdVerification
import com.quavalia.core.data.clocking.nfc.MifareClassicTransceiverFactory
import com.quavalia.core.data.clocking.nfc.VirtualNfcCard
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.cardscan.NfcStatus
import com.quavalia.core.domain.cardscan.NfcStatusProvider
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmployeesScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun startDatabase() {
        startKoin { androidContext(app); modules(coreDatabaseModule) }
    }

    @After
    fun stop() {
        stopKoin()
        // getInstance caches the database for the life of the process; the next test gets a new file.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    @Test
    fun `the search filters the employee list and an empty search shows everyone`() {
        val local = get<LocalEmployeeDataSource>(LocalEmployeeDataSource::class.java)
        runBlocking {
            local.upsertEmployees(
                listOf(employee("e1", 101, "Anna", "Berg"), employee("e2", 202, "Piet", "Smit"))
            )
        }
        val viewModel = EmployeesScreenViewModel(
            EmployeeRepositoryImpl(local, unused()),
            object : EmployeeAuthRepository by unused() {
                override fun getAllFaceImageData() = flowOf(emptyList<Pair<String, ByteArray>>())
            },
            object : IsBiometricsEnabledUseCase { override fun invoke() = true },
            unused(),
            object : FlashSessionState by unused() { override val enabled = MutableStateFlow(false) },
            object : SettingRepository by unused() {
                override fun getStringSettingAsFlow(id: com.quavalia.core.domain.settings.SettingId) = flowOf("front")
            },
        )
        awaitUntil { viewModel.results.value.size == 2 }

        viewModel.onAction(EmployeesScreenAction.OnSearchValueChanged("smi"))
        awaitUntil { viewModel.results.value.map { it.id } == listOf("e2") }
        assertEquals(false, viewModel.state.isLoading)

        viewModel.onAction(EmployeesScreenAction.OnSearchValueChanged(""))
        awaitUntil { viewModel.results.value.size == 2 }
    }

    @Test
    fun `card scan shows the fields of a virtual card`() {
        val scanner = CardScannerImpl()
        val viewModel = CardScanViewModel(scanner, object : NfcStatusProvider {
            override fun currentStatus() = NfcStatus.Available
        })
        viewModel.onAction(CardScanAction.OnResume)
        val employees = unused<EmployeeRepository>()
        val reader = AndroidNfcAuthenticatorImpl(
            app,
            object : BackendProvider { override val kind = BackendKind.DDConnect },
            DdCardVerification(employees, fallback = LegacyTimeIdVerification(employees)),
            LegacyTimeIdVerification(employees),
            scanner,
            MifareClassicTransceiverFactory(),
        )

        assertTrue(reader.present(VirtualNfcCard(ddCardImage("P-7", "42", "Jan", "Jansen"), null)))

        awaitUntil { viewModel.state.scan is CardScanUiState.CardRead }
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

    private fun employee(id: String, number: Int, first: String, last: String) =
        Employee(id, "1", true, true, number, "T-$number", first, last, "", "", "")

    /** Runs the main looper (view model scope) until [done], for at most five seconds. */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ ->
            throw UnsupportedOperationException(m.name)
        } as T

    /** A 1K MIFARE Classic image whose MAD gives sector 1 to the DD AID, holding a DE v1 record. */
    private fun ddCardImage(vararg fields: String): ByteArray {
        val image = ByteArray(1024)
        image[16 + 2] = (DdCard.AID_EMPLOYEE and 0xFF).toByte()
        image[16 + 3] = (DdCard.AID_EMPLOYEE shr 8).toByte()
        val tlv = fields.withIndex().fold(ByteArray(0)) { acc, (i, v) ->
            acc + byteArrayOf((i + 1).toByte(), v.length.toByte()) + v.toByteArray()
        }
        val body = byteArrayOf('D'.code.toByte(), 'E'.code.toByte(), 1, tlv.size.toByte()) + tlv
        val crc = DdCard.crc16(body)
        (body + byteArrayOf((crc and 0xFF).toByte(), (crc shr 8).toByte())).copyInto(image, 4 * 16)
        return image
    }
}
