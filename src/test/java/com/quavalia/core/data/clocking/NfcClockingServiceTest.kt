/*
 * Runs ClockingServiceImpl end to end with a real AndroidNfcAuthenticatorImpl and real
 * verification policies, and with in-memory fakes for clocks, settings, employees and weighing.
 * Cards carry only an NDEF text record, so on the RC backend the Time ID is resolved through
 * LegacyTimeIdVerification. tap() presents a card and returns the first state on serviceState that
 * is not a processing state, while a background coroutine drains clockingState. Dependencies the
 * flow does not use are dynamic proxies that throw on any call, naming the method, so an
 * unexpected call fails the test.
 */
package com.quavalia.core.data.clocking

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import com.quavalia.core.data.clocking.nfc.AndroidNfcAuthenticatorImpl
import com.quavalia.core.data.clocking.nfc.CardScannerImpl
import com.quavalia.core.data.clocking.nfc.DdCardVerification
import com.quavalia.core.data.clocking.nfc.LegacyTimeIdVerification
import com.quavalia.core.data.clocking.nfc.MifareClassicTransceiverFactory
import com.quavalia.core.data.clocking.nfc.VirtualNfcCard
import com.quavalia.core.data.clocking.verify_policies.ClockVerificationPolicyExecutorImpl
import com.quavalia.core.data.clocking.verify_policies.EmployeeIsActivePolicy
import com.quavalia.core.data.clocking.verify_policies.EmployeeIsAllowedPolicy
import com.quavalia.core.data.clocking.verify_policies.EnforceAccessControlPolicy
import com.quavalia.core.data.clocking.verify_policies.TimePenaltyPolicy
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.SuccessfulClockStatus
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.getSettingDefault
import com.quavalia.core.domain.util.Result
import com.quavalia.core.domain.weighing.WeighingService
import com.quavalia.core.domain.weighing.WeighingServiceState
import java.lang.reflect.Proxy
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** NFC cards clocking through the clocking service, its verification policies and the clock store. */
@RunWith(RobolectricTestRunner::class)
class NfcClockingServiceTest {

    /**
     * Anna is active and allowed; Ben differs only in the fourth argument, which is why the
     * policies refuse him.
     */
    private val anna = Employee("emp-1", "1", true, true, 17, "T-17", "Anna", "Berg", "", "", "")
    private val ben = Employee("emp-2", "1", true, false, 18, "T-18", "Ben", "Holt", "", "", "")
    /**
     * Every clock the service stores, in order; the clock store's lookups scan it from the end.
     */
    private val clocks = mutableListOf<Clock>()
    /**
     * Runs on Default and is cancelled after each test, which ends the drain coroutine.
     */
    private val drain = CoroutineScope(Dispatchers.Default)

    @After
    fun stop() = drain.cancel()

    @Test
    fun `a card taps an employee in and then out, and the clocks are stored`() = runBlocking {
        val (service, reader) = clocking()
        // The second tap clocks out because getLastAttendanceRecord now finds the first clock,
        // which was an In.
        assertEquals(SuccessfulClockStatus.ClockedIn, (tap(service, reader, "T-17") as ClockingServiceState.SuccessfulClock).status)
        assertEquals(SuccessfulClockStatus.ClockedOut, (tap(service, reader, "T-17") as ClockingServiceState.SuccessfulClock).status)
        assertEquals(listOf(ClockDirection.In, ClockDirection.Out), clocks.map { it.direction })
        assertEquals(listOf("emp-1", "emp-1"), clocks.map { it.employeeId })
    }

    @Test
    fun `the policies refuse a second clock in, an unknown card and a disallowed employee`() = runBlocking {
        // With access control enforced, a second tap for an employee already in is refused instead
        // of clocking out.
        val (service, reader) = clocking(SettingId.EnforceAccessControl to "true")
        tap(service, reader, "T-17")
        assertEquals(refused(ClockVerificationResult.EmployeeAlreadyClockedIn), tap(service, reader, "T-17"))
        assertEquals(refused(ClockVerificationResult.UnknownEmployee), tap(service, reader, "T-99"))
        assertEquals(refused(ClockVerificationResult.EmployeeNotAllowed), tap(service, reader, "T-18"))
        // Only the first tap was stored; none of the refusals reached the clock store.
        assertEquals(1, clocks.size)
    }

    private fun refused(reason: ClockVerificationResult) = ClockingServiceState.UnsuccessfulClock(reason)

    /** Presents a Time ID card and returns the attempt's outcome, skipping the processing states. */
    private suspend fun tap(service: ClockingServiceImpl, reader: AndroidNfcAuthenticatorImpl, timeId: String): ClockingServiceState {
        // No card image, only an NDEF text record in English holding the Time ID.
        reader.present(VirtualNfcCard(null, NdefMessage(NdefRecord.createTextRecord("en", timeId))))
        return withTimeout(10_000) {
            var state = service.serviceState.receive()
            // Skips any number of processing states, so the result is the attempt's outcome.
            while (state == ClockingServiceState.ProcessingClockingAttempt) state = service.serviceState.receive()
            state
        }
    }

    private suspend fun clocking(vararg settings: Pair<SettingId, String>): Pair<ClockingServiceImpl, AndroidNfcAuthenticatorImpl> {
        // The pairs passed in are added after the default, so a caller's value for the same id
        // replaces it.
        val values = mapOf(SettingId.MinTimeBetweenRecords to "0") + settings
        val settingRepository = settings(values)
        val employees = employees(anna, ben)
        val legacy = LegacyTimeIdVerification(employees)
        val reader = AndroidNfcAuthenticatorImpl(
            RuntimeEnvironment.getApplication(),
            object : BackendProvider { override val kind = BackendKind.RC },
            DdCardVerification(employees, fallback = legacy),
            legacy,
            CardScannerImpl(),
            MifareClassicTransceiverFactory(),
        )
        val service = ClockingServiceImpl(
            RuntimeEnvironment.getApplication(),
            weighing(),
            settingRepository,
            clockStore(),
            reader,
            employees,
            unused(),
            ClockVerificationPolicyExecutorImpl(
                listOf(
                    EmployeeIsActivePolicy(),
                    EmployeeIsAllowedPolicy(),
                    TimePenaltyPolicy(settingRepository),
                    EnforceAccessControlPolicy(settingRepository),
                ),
            ),
            unused(),
            unused(),
        )
        // Consumes every value sent on clockingState, which no test reads.
        drain.launch { for (state in service.clockingState) Unit }
        // The mode is set before the first tap; every clock these tests produce is a time
        // attendance clock.
        service.updateClockMode(ClockMode.TimeAttendance)
        // Lets the policies and the service read their settings before the first tap.
        kotlinx.coroutines.delay(300)
        return service to reader
    }

    /**
     * Delegates to a throwing proxy, so only the members overridden here can be called.
     */
    private fun clockStore(): ClockRepository = object : ClockRepository by unused() {
        override suspend fun upsertClock(clock: Clock): Result<Long, Nothing> {
            // Ids are the position in the list plus one, and the same id is returned: the first
            // clock gets 1.
            clocks += clock.copy(id = clocks.size + 1L)
            return Result.Success(clocks.size.toLong())
        }
        override suspend fun getLastAttendanceRecord(employeeId: String) =
            clocks.lastOrNull { it.employeeId == employeeId && it.mode == ClockMode.TimeAttendance }
        override suspend fun getLastClockRecord(employeeId: String) = clocks.lastOrNull { it.employeeId == employeeId }
        // Team totals are fixed at zero, on a one-value flow.
        override fun getUnitTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean) = flowOf(0.0)
        override fun getWeightTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean) = flowOf(0.0)
        // Does nothing; no sync runs in these tests.
        override fun syncRecordInBackground(id: Long) {}
    }

    private fun settings(values: Map<SettingId, String>): SettingRepository = object : SettingRepository by unused() {
        // A setting the test did not give falls back to its declared default value.
        fun value(id: SettingId) = values[id] ?: getSettingDefault(id).value
        override fun getStringSettingAsFlow(id: SettingId): Flow<String> = flowOf(value(id))
        // Each typed flow parses the stored string, for example "true" to true and "0" to 0.
        override fun getBooleanSettingAsFlow(id: SettingId): Flow<Boolean> = flowOf(value(id).toBoolean())
        override fun getIntSettingAsFlow(id: SettingId): Flow<Int> = flowOf(value(id).toInt())
        override fun getDoubleSettingAsFlow(id: SettingId): Flow<Double> = flowOf(value(id).toDouble())
    }

    private fun weighing(): WeighingService = object : WeighingService by unused() {
        // No state is ever sent on this channel, so no weight reaches the service.
        override val weighingState = Channel<WeighingServiceState>()
        override fun startWeighing() {}
        override fun stopWeighing() {}
    }

    /**
     * Looks employees up by id or by Time ID; T-99 finds nobody.
     */
    private fun employees(vararg list: Employee): EmployeeRepository = object : EmployeeRepository by unused() {
        override suspend fun getById(id: String) = list.find { it.id == id }
        override suspend fun getByTimeId(timeId: String) = list.find { it.timeId == timeId }
    }

    /**
     * The reified type supplies the interface. The proxy also routes toString, equals and hashCode
     * to the throwing handler.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            throw UnsupportedOperationException(method.name)
        } as T
}
