/*
 * Drives DevMenuScreenViewModel end to end under Robolectric. Each test starts Koin with only the
 * database module, seeds employees, and builds the real clock, employee and lookup repositories by
 * hand, with remote data sources that throw on any call. A generation request goes through the
 * same two actions the UI sends; the test then waits for the dialog to close and reads what
 * reached the database.
 */
package co.melvalor.feature.dev_menu.presentation

import com.quavalia.core.data.ClockRepositoryImpl
import com.quavalia.core.data.EmployeeRepositoryImpl
import com.quavalia.core.data.LookupRepositoryImpl
import com.quavalia.core.data.SettingsRepositoryImpl
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.clock.RemoteClockDataSource
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee.RemoteEmployeeDataSource
import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.RemoteLookupDataSource
import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.remoteclocking.AppScreen
import java.lang.reflect.Proxy
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The dev menu's clock generator writing through the real repositories into the database. */
@RunWith(RobolectricTestRunner::class)
class DevMenuScreenViewModelTest {

    @After
    fun closeDatabase() {
        // Stops Koin, then closes the database singleton cached in INSTANCE and sets it to null,
        // so the next test's startKoin gets a new database.
        stopKoin()
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    private inline fun <reified T : Any> koin(): T = get(T::class.java)
    /**
     * Builds a dynamic proxy of the interface whose every method throws with the method's name, so
     * any remote call made during generation shows up as an error.
     */
    private inline fun <reified T : Any> offline(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("offline: ${m.name}") } as T

    private fun viewModel(vararg employees: Employee): DevMenuScreenViewModel {
        // Because startKoin runs here rather than in a @Before, each test may build only one view
        // model before closeDatabase stops Koin.
        startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(coreDatabaseModule) }
        runBlocking { employees.forEach { koin<LocalEmployeeDataSource>().upsertEmployee(it) } }
        val settings = SettingsRepositoryImpl(koin<LocalSettingDataSource>())
        val backend = object : BackendProvider { override val kind = BackendKind.RC }
        return DevMenuScreenViewModel(
            ClockRepositoryImpl(koin<LocalClockDataSource>(), offline<RemoteClockDataSource>(), settings, backend),
            EmployeeRepositoryImpl(koin<LocalEmployeeDataSource>(), offline<RemoteEmployeeDataSource>()),
            LookupRepositoryImpl(koin<LocalLookupDataSource>(), offline<RemoteLookupDataSource>(), settings),
        )
    }

    /**
     * id.length fills an integer field, giving 2 for E1, 3 for E22 and 4 for E333, which are
     * distinct for these ids.
     */
    private fun employee(id: String, timeId: String) = Employee(id, "1", true, true, id.length, timeId, "A", id, "", "", "")

    private fun storedClocks(): Int = runBlocking {
        // Skips loading emissions and returns the first loaded count.
        koin<LocalClockDataSource>().getCountAsFlow().filterIsInstance<Loadable.Loaded<Int>>().first().value
    }

    private fun generate(vm: DevMenuScreenViewModel, request: GenerateClockDataState) {
        vm.onAction(DevMenuAction.OpenGenerateClockRecordsOptions)
        vm.onAction(DevMenuAction.BeginGeneratingClockData(request))
        // Generation is treated as finished when the dialog closes, and the test fails if runUntil
        // reports that this did not happen within its 10_000 limit.
        assertTrue(AppScreen.runUntil(10_000) { !vm.state.isGenerateClockDataDialogOpen })
    }

    @Test
    fun `generates the asked number of clocks for the chosen employees in the date range`() {
        val vm = viewModel(employee("E1", "T1"), employee("E22", "T2"), employee("E333", "T3"))
        val from = LocalDateTime.of(2026, 3, 2, 8, 0)
        // Asks for ten records between 08:00 and 17:00 for every employee except time id T3, which
        // leaves E1 and E22.
        generate(vm, GenerateClockDataState(totalRecords = 10, excludeTimeId = "T3", from = from, to = from.plusHours(9)))

        assertEquals(10, storedClocks())
        val local = koin<LocalClockDataSource>()
        // The ten records are split evenly between the two eligible employees, 5 each, and the
        // excluded E333 gets none.
        assertEquals(listOf(5, 5, 0), runBlocking { listOf("E1", "E22", "E333").map { local.getEmployeeUnsynchronizedClockCount(it) } })
        val out = runBlocking { local.getLastAttendanceRecord("E1") }!!
        assertEquals(ClockDirection.Out, out.direction)
        // The timestamp is converted to UTC before the comparison, so the last generated Out lands
        // exactly on the end of the range, 17:00, read as UTC.
        assertEquals(from.plusHours(9), out.timestamp.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime())
        assertFalse(vm.state.generateClockData.isGenerating)
    }

    @Test
    fun `with no employees left nothing is generated and the dialog closes`() {
        val vm = viewModel(employee("E1", "T1"))
        // Excluding T1 removes the only employee. generate still asserts that the dialog closes,
        // and the count stays 0.
        generate(vm, GenerateClockDataState(totalRecords = 10, excludeTimeId = "T1"))
        assertEquals(0, storedClocks())
    }
}
