/*
 * Runs the clock history view model over the real database. The repositories are bound by hand,
 * the backend provider is fixed to DDConnect and the sync cursor store keeps nothing. Setup seeds
 * two employees, two clocks today, one clock three days earlier, a supervisor PIN and the setting
 * that allows state edits. The tests then change filters and edit a clock's state, polling the
 * main looper for the results.
 */
package com.quavalia.feature.clock_history

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.ClockRepositoryImpl
import com.quavalia.core.data.EmployeeClockRepositoryImpl
import com.quavalia.core.data.EmployeeRepositoryImpl
import com.quavalia.core.data.SettingsRepositoryImpl
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.DdSyncCursorStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee_clock.EmployeeClockRepository
import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.feature.clock_history.presentation.ClockHistoryScreenAction
import com.quavalia.feature.clock_history.presentation.ClockHistoryScreenViewModel
import com.quavalia.feature.clock_history.presentation.R
import com.quavalia.feature.clock_history.presentation.di.clockHistoryFeaturePresentationModule
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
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
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The clock history view model on the real database, joined through the app's Koin modules. */
@RunWith(RobolectricTestRunner::class)
class ClockHistoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Noon UTC today, so a clock five minutes later stays on the same date.
     */
    private val today = LocalDate.now().atTime(12, 0).atZone(ZoneOffset.UTC)

    @Before
    fun start() {
        startKoin {
            androidContext(app)
            modules(
                coreDatabaseModule, coreNetworkModule, clockHistoryFeaturePresentationModule,
                // The bindings coreDataModule gives these repositories.
                module {
                    // Supplies the graph's HttpClient, built on OkHttp.
                    single { HttpClient(OkHttp) }
                    single<BackendProvider> { object : BackendProvider { override val kind = BackendKind.DDConnect } }
                    // getSyncCursor always returns null, and setSyncCursor discards its value.
                    single<DdSyncCursorStorage> {
                        object : DdSyncCursorStorage {
                            override suspend fun getSyncCursor(key: String): String? = null
                            override suspend fun setSyncCursor(key: String, value: String) = Unit
                        }
                    }
                    singleOf(::SettingsRepositoryImpl) bind SettingRepository::class
                    singleOf(::ClockRepositoryImpl) bind ClockRepository::class
                    singleOf(::EmployeeRepositoryImpl) bind EmployeeRepository::class
                    singleOf(::EmployeeClockRepositoryImpl) bind EmployeeClockRepository::class
                },
            )
        }
        runBlocking {
            val employees = get<LocalEmployeeDataSource>(LocalEmployeeDataSource::class.java)
            employees.upsertEmployee(Employee("E1", "r1", true, true, 1, "T1", "Ann", "Able", "g", "tg", "j"))
            employees.upsertEmployee(Employee("E2", "r1", true, true, 2, "T2", "Bob", "Baker", "g", "tg", "j"))
            val clocks = get<LocalClockDataSource>(LocalClockDataSource::class.java)
            // E1 is clocked at noon today and E2 five minutes later; E1's clock from three days
            // before must be left out by today's filter.
            clocks.upsertClock(clock("E1", today))
            clocks.upsertClock(clock("E2", today.plusMinutes(5)))
            clocks.upsertClock(clock("E1", today.minusDays(3)))
            val settings = get<LocalSettingDataSource>(LocalSettingDataSource::class.java)
            settings.upsertSetting(Setting(SettingId.SupervisorPin, "1984", SettingType.String))
            // Needed for canEditClockState, which the edit test waits for.
            settings.upsertSetting(Setting(SettingId.ClockStateEditEnabled, "true", SettingType.Boolean))
        }
    }

    @After
    fun stop() {
        stopKoin()
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    /**
     * Every seeded clock is a local TimeAttendance clock in, with a time id of T followed by the
     * employee id.
     */
    private fun clock(employeeId: String, at: java.time.ZonedDateTime) = Clock(
        isLocal = true, employeeId = employeeId, timeId = "T$employeeId", timestamp = at,
        mode = ClockMode.TimeAttendance, direction = ClockDirection.In,
    )

    /**
     * Polls the condition, then advances the main looper by 100 ms and sleeps 20 ms of real time,
     * failing after 10 s.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun viewModel(): ClockHistoryScreenViewModel =
        get<ClockHistoryScreenViewModel>(ClockHistoryScreenViewModel::class.java)

    @Test
    fun `history shows today's clocks of every employee and filters by employee and by date`() {
        val vm = viewModel()
        // The default filter gives today's two clocks and selects both employees.
        awaitUntil { vm.records.value.size == 2 && vm.filter.value.employeeIds.size == 2 }

        vm.onAction(ClockHistoryScreenAction.UpdateFilters(vm.filter.value.copy(employeeIds = listOf("E2"))))
        // Also waits for loading to end, so the list is not read in the middle of a refresh.
        awaitUntil { vm.records.value.map { it.employeeId } == listOf("E2") && !vm.state.isLoading }

        val threeDaysAgo = today.minusDays(3).toLocalDate()
        // A one-day range three days back, with both employees selected, leaves only E1's older
        // clock.
        vm.onAction(
            ClockHistoryScreenAction.UpdateFilters(
                vm.filter.value.copy(fromDate = threeDaysAgo, toDate = threeDaysAgo, employeeIds = listOf("E1", "E2"))
            )
        )
        awaitUntil { vm.records.value.size == 1 && vm.records.value[0].timestamp.toLocalDate() == threeDaysAgo }
    }

    @Test
    fun `a clock's state changes behind the right PIN and a wrong PIN ends the edit`() {
        val vm = viewModel()
        awaitUntil { vm.records.value.size == 2 && vm.state.canEditClockState }
        // Subscribed undispatched, so the collector is already waiting before the wrong PIN
        // produces a message.
        val messages = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) { vm.messages.first() }

        val record = vm.records.value.first { it.employeeId == "E1" }
        vm.onAction(ClockHistoryScreenAction.StartEdit(record))
        // The PIN prompt opens synchronously on StartEdit, so no wait is needed.
        assertTrue(vm.state.isPinEntryOpen)
        vm.onAction(ClockHistoryScreenAction.PinEntered("0000"))
        // A wrong PIN clears the edit target at once, ending the edit.
        assertNull(vm.state.editTarget)
        awaitUntil { messages.isCompleted }
        // The message is a string resource id, not resolved text.
        assertEquals(R.string.clock_state_edit_pin_incorrect, runBlocking { messages.await() })

        vm.onAction(ClockHistoryScreenAction.StartEdit(record))
        // The PIN seeded in start opens the state picker.
        vm.onAction(ClockHistoryScreenAction.PinEntered("1984"))
        assertTrue(vm.state.isPickerOpen)
        vm.onAction(ClockHistoryScreenAction.SelectState(ClockDirection.Out))
        // Saving is asynchronous, so the test waits until the listed record reads Out.
        vm.onAction(ClockHistoryScreenAction.SaveEdit)
        awaitUntil { vm.records.value.first { it.id == record.id }.direction == ClockDirection.Out }
        // The record keeps the direction it had before the edit, In.
        assertEquals("in", vm.records.value.first { it.id == record.id }.originalDirection?.lowercase())
    }
}
