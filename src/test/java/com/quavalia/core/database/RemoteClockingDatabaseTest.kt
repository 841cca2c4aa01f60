/*
 * Opens the app's Room database through coreDatabaseModule and drives the local data sources
 * against it: clocks, employees, lookups, settings and authentication templates, plus a migration
 * from a version 8 file built by hand. Each test starts Koin before it runs and stops it after,
 * and teardown also closes and clears the database singleton. Timestamps are built relative to one
 * now per test, and test bodies run on Dispatchers.IO inside runBlocking.
 */
package com.quavalia.core.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.database.setting.SettingDao
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.LocalAuthenticationTemplateDataSource
import com.quavalia.core.domain.employee_clock.LocalEmployeeClockDataSource
import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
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
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

/** The real database file, opened through coreDatabaseModule as the app's Koin graph does. */
@RunWith(RobolectricTestRunner::class)
class RemoteClockingDatabaseTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One instant serves the whole test, so rows built by clock line up with the ranges queried
     * from it.
     */
    private val now: ZonedDateTime = ZonedDateTime.now()

    @Before
    fun startDatabaseModule() {
        startKoin { androidContext(app); modules(coreDatabaseModule) }
    }

    @After
    fun closeDatabase() {
        stopKoin()
        // getInstance caches the database for the life of the process; each test gets a new file.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    private inline fun <reified T : Any> koin(): T = get(T::class.java)
    /**
     * Skips Loading emissions and returns the value of the first Loaded one.
     */
    private suspend fun <T> Flow<Loadable<T>>.loaded(): T = filterIsInstance<Loadable.Loaded<T>>().first().value
    /**
     * Bodies run on Dispatchers.IO rather than on the test thread, which Robolectric runs as the
     * main thread.
     */
    private fun dbTest(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    private fun employee(id: String, timeId: String, number: Int, last: String, active: Boolean = true) =
        Employee(id, "r1", active, true, number, timeId, "Ann", last, "g", "tg", "j")

    /**
     * The timestamp is now minus daysAgo days minus quantity seconds, so a 3.0 clock today sits 3
     * s before now and same-day rows with different quantities do not share a timestamp; lookup1
     * is always 7.
     */
    private fun clock(employeeId: String, daysAgo: Long, quantity: Double = 0.0, isLocal: Boolean = true,
                      direction: ClockDirection = ClockDirection.In, mode: ClockMode = ClockMode.Piecework,
                      serverId: String? = null) =
        Clock(isLocal = isLocal, serverId = serverId, employeeId = employeeId, timeId = "T-$employeeId",
            timestamp = now.minusDays(daysAgo).minusSeconds(quantity.toLong()), mode = mode,
            direction = direction, lookup1 = "7", quantity = quantity)

    @Test
    fun `database opens at version 11, every data source resolves and clearing empties it`() = dbTest {
        assertTrue(koin<DatabaseRepository>().initializeDatabase().isSuccess)
        assertEquals(11, koin<RemoteClockingDatabase>().openHelper.readableDatabase.version)
        // Resolving each data source is the check that its binding exists.
        koin<LocalClockDataSource>(); koin<LocalEmployeeDataSource>(); koin<LocalLookupDataSource>()
        koin<LocalAuthenticationTemplateDataSource>(); koin<LocalEmployeeClockDataSource>()

        koin<LocalSettingDataSource>().upsertSetting(Setting(SettingId.SupervisorPin, "1234", SettingType.String))
        // clearAllTables empties every table, which the settings read then confirms.
        koin<RemoteClockingDatabase>().clearAllTables()
        assertEquals(emptyList<Setting>(), koin<LocalSettingDataSource>().getAllSettings())
    }

    @Test
    fun `clocks are stored, totalled, marked synced and read back in the history join`() = dbTest {
        val clocks = koin<LocalClockDataSource>()
        koin<LocalEmployeeDataSource>().upsertEmployee(employee("E1", "T-E1", 4120, "Smith"))
        koin<LocalLookupDataSource>().upsertLookup(Lookup("Orchard", "7", LookupCategory.Lookup1, "L7", null, null))
        // Builds two local rows of 3.0 and 2.0 and one non-local row of 5.0, all from today and
        // none marked synced.
        val ids = listOf(clock("E1", 0, 3.0), clock("E1", 0, 2.0), clock("E1", 0, 5.0, isLocal = false))
            .map { (clocks.upsertClock(it) as Result.Success).data }

        // With true, the team total is 3 + 2 + 5 = 10, all three rows since yesterday; with false,
        // the picker total for E1 is 5.0.
        assertEquals(5.0, clocks.getUnitPickerTotalSince("E1", now.minusDays(1), false), 0.0)
        assertEquals(10.0, clocks.getUnitTeamTotalSince(now.minusDays(1), true).first(), 0.0)
        // All three rows count as unsynchronized, the non-local one included, because none has
        // been marked yet.
        assertEquals(3, clocks.getUnsynchronizedCountAsFlow().loaded())
        assertEquals(ClockDirection.In, clocks.getLastAttendanceRecord("E1")?.direction)

        val history = koin<LocalEmployeeClockDataSource>()
            .getFilteredClocks(now.minusDays(1), now.plusDays(1), listOf("E1"), listOf(ClockMode.Piecework))
        // The history join resolves lookup1 code 7 to the Orchard lookup and reports employee
        // number 4120 as text.
        assertEquals(listOf("Orchard"), history.map { it.lookup1Description }.distinct())
        assertEquals("4120", history.first().employeeNumber)

        // Ids and server ids must pair one to one, so three ids against one server id return
        // INVALID_SYNC_BATCH_SIZE.
        assertEquals(Result.Error(DataError.Local.INVALID_SYNC_BATCH_SIZE), clocks.markSyncedBatch(ids, listOf("s1")))
        // ids[0] is paired with s1, as the later read shows.
        clocks.markSyncedBatch(ids, listOf("s1", "s2", "s3"))
        assertEquals(0, clocks.getUnsynchronizedCountAsFlow().loaded())
        assertEquals("s1", clocks.getById(ids[0])?.serverId)
    }

    @Test
    fun `retention keeps each employee's latest row and latest in-out row`() = dbTest {
        val clocks = koin<LocalClockDataSource>()
        // All four rows are older than the 7-day window: an In at 30 days, an In at 20 days and a
        // Mark at 10 days, each with a server id, and an In at 40 days with none.
        val oldIn = clocks.upsertClock(clock("E1", 30, serverId = "a")) as Result.Success
        val lastIn = clocks.upsertClock(clock("E1", 20, serverId = "b")) as Result.Success
        val lastMark = clocks.upsertClock(clock("E1", 10, direction = ClockDirection.Mark, serverId = "c")) as Result.Success
        val unsent = clocks.upsertClock(clock("E1", 40, 1.0)) as Result.Success

        // Of these old rows only the 30-day In goes. The 10-day Mark is E1's latest row, the
        // 20-day In is its latest In or Out row, and the 40-day row without a server id stays.
        clocks.applyDataRetentionPolicy(7)

        assertNull(clocks.getById(oldIn.data))
        listOf(lastIn, lastMark, unsent).forEach { assertEquals(it.data, clocks.getById(it.data)?.id) }
    }

    @Test
    fun `an employee taking another's time id inherits its unsynced clocks`() = dbTest {
        val employees = koin<LocalEmployeeDataSource>()
        val clocks = koin<LocalClockDataSource>()
        employees.upsertEmployee(employee("OLD", "T1", 12, "Smith"))
        val clockId = (clocks.upsertClock(clock("OLD", 0)) as Result.Success).data

        // An inactive newcomer does not displace the active holder of the time id.
        assertEquals(Result.Success("OLD"), employees.upsertEmployee(employee("NEW", "T1", 13, "Jones", active = false)))
        // Once NEW is active it takes T1: OLD's employee row is removed and its clock moves to
        // NEW.
        assertEquals(Result.Success("NEW"), employees.upsertEmployee(employee("NEW", "T1", 13, "Jones")))

        assertEquals("NEW", employees.findByTimeId("T1")?.id)
        assertNull(employees.getById("OLD"))
        assertEquals("NEW", clocks.getById(clockId)?.employeeId)
        // Search matches a last-name fragment, with lower-case jon finding Jones, and also matches
        // the employee number 13.
        assertEquals(listOf("Jones"), employees.getAllSearched("jon").first().map { it.lastName })
        assertEquals(listOf("NEW"), employees.getAllSearched("13").first().map { it.id })
    }

    @Test
    fun `lookups replace their category and skip zero codes`() = dbTest {
        val lookups = koin<LocalLookupDataSource>()
        fun lookup(code: String) = Lookup("Row $code", code, LookupCategory.Lookup2, "L$code", null, null)
        lookups.upsertLookup(lookup("9"))
        // Replacing Lookup2 drops the earlier code 9 and does not store code 0, so only 5 remains.
        lookups.replaceLookupsByCategory(mapOf(LookupCategory.Lookup2 to listOf(lookup("0"), lookup("5"))))

        assertEquals(listOf("5"), lookups.getAllByCategory(LookupCategory.Lookup2).first().map { it.code })
        assertEquals("5", lookups.getFirstNonZeroLookup(LookupCategory.Lookup2).first()?.code)
    }

    @Test
    fun `settings come back under their own type only`() = dbTest {
        val settings = koin<LocalSettingDataSource>()
        settings.upsertSetting(Setting(SettingId.WeighingEnabled, "true", SettingType.Boolean))
        settings.upsertSetting(Setting(SettingId.EnabledClockModes, "0,1", SettingType.IntegerList))

        // Settings are read back only through their stored type: the Boolean setting reads as
        // true, but as null through the Int reader.
        assertEquals(true, settings.getBooleanSettingAsFlow(SettingId.WeighingEnabled).first())
        assertNull(settings.getIntSettingAsFlow(SettingId.WeighingEnabled).first())
        // The IntegerList value 0,1 is parsed into the list [0, 1].
        assertEquals(listOf(0, 1), settings.getIntListSettingAsFlow(SettingId.EnabledClockModes).first())
        settings.deleteSetting(SettingId.WeighingEnabled)
        // Deleting one setting leaves only the other in the full list.
        assertEquals(listOf(SettingId.EnabledClockModes), settings.allSettingsAsFlow.first().map { it.id })
    }

    @Test
    fun `face templates are counted, read raw and synced by server id`() = dbTest {
        val templates = koin<LocalAuthenticationTemplateDataSource>()
        // The id passed in is 0; the stored id comes back from upsert.
        val template = AuthenticationTemplate(0, "E1", AuthenticationTemplateType.Face, byteArrayOf(1, 2),
            byteArrayOf(9), null, true, now, false)
        val id = templates.upsertTemplate(template)

        assertEquals(1, templates.getFaceTemplateCount().loaded())
        // getRawFaceTemplates yields pairs whose first item is the employee id.
        assertEquals(listOf("E1"), templates.getRawFaceTemplates().map { it.first }.toList())
        assertEquals(1, templates.getUnsynchronizedTemplateCount().loaded())
        // markSynced attaches srv-1 to the row, which drops the unsynchronized count to 0.
        templates.markSynced(id, "srv-1")
        assertEquals(0, templates.getUnsynchronizedTemplateCount().loaded())
        // A template the server already sent keeps its local row.
        assertEquals(id, templates.upsertTemplate(template.copy(serverId = "srv-1")))
    }

    @Test
    fun `a version 8 database migrates to 11 keeping the synced copy of a duplicate clock`() = dbTest {
        // Builds a version 8 schema by hand at remote-clocking.db, the file the module then opens.
        // It holds two clocks that differ only in sync state: row 1 is synced with server id srv,
        // and row 2 is local and unsynced. It also holds one setting.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("remote-clocking.db").apply { parentFile?.mkdirs() }, null).use { db ->
            listOf(
                "CREATE TABLE clock (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, isLocal INTEGER NOT NULL, isSynced INTEGER NOT NULL, serverId TEXT, employeeId TEXT NOT NULL, timeId TEXT NOT NULL, timestamp INTEGER NOT NULL, mode INTEGER NOT NULL, direction TEXT NOT NULL, lookup1 TEXT NOT NULL, lookup2 TEXT NOT NULL, lookup3 TEXT NOT NULL, quantity REAL NOT NULL)",
                "CREATE UNIQUE INDEX index_clock_serverId ON clock(serverId) WHERE serverId IS NOT NULL",
                "CREATE INDEX index_clock_isSynced ON clock(isSynced)",
                "CREATE INDEX index_clock_timestamp ON clock(timestamp)",
                "CREATE INDEX index_clock_isSynced_timestamp ON clock(isSynced, timestamp)",
                "CREATE INDEX index_clock_employeeId_timestamp ON clock(employeeId, timestamp)",
                "CREATE INDEX index_clock_employeeId_mode_timestamp ON clock(employeeId, mode, timestamp)",
                "CREATE INDEX index_clock_employeeId_direction_timestamp ON clock(employeeId, direction, timestamp)",
                "CREATE INDEX index_clock_mode_isLocal_timestamp ON clock(mode, isLocal, timestamp)",
                "CREATE INDEX index_clock_employeeId_mode_isLocal_timestamp ON clock(employeeId, mode, isLocal, timestamp)",
                "CREATE TABLE employee (isActive INTEGER NOT NULL, isAllowed INTEGER NOT NULL, employeeNumber INTEGER NOT NULL, firstName TEXT NOT NULL, lastName TEXT NOT NULL, timeId TEXT NOT NULL, employeeGroupId TEXT NOT NULL, timeGroupId TEXT NOT NULL, jobDescriptionId TEXT NOT NULL, id TEXT NOT NULL, rev TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE lookup (description TEXT NOT NULL, code TEXT NOT NULL, category INTEGER NOT NULL, id TEXT NOT NULL, deletedAt TEXT DEFAULT NULL, deletedBy TEXT DEFAULT NULL, PRIMARY KEY(id))",
                "CREATE TABLE settings (id TEXT NOT NULL, value TEXT NOT NULL, type INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE authentication_templates (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, employeeId TEXT NOT NULL, templateType INTEGER NOT NULL, templateData BLOB NOT NULL, rawImageData BLOB NOT NULL, isLocal INTEGER NOT NULL, serverId TEXT, lastModified INTEGER NOT NULL, isDeleted INTEGER NOT NULL)",
                "INSERT INTO clock VALUES (1, 0, 1, 'srv', 'E1', 'T1', 1000, 0, 'in', '0', '0', '0', 0)",
                "INSERT INTO clock VALUES (2, 1, 0, NULL, 'E1', 'T1', 1000, 0, 'in', '0', '0', '0', 0)",
                "INSERT INTO settings VALUES ('last_used_lookup1', '7', 0)",
            ).forEach(db::execSQL)
            // A user_version of 8 is what makes Room run its migrations from 8 when it opens the
            // file.
            db.version = 8
        }

        val clocks = koin<LocalClockDataSource>()
        // After migration only the synced duplicate remains: its server id is the only one for E1,
        // and no unsynchronized clock is left.
        assertEquals(listOf("srv"), clocks.getEmployeeServerIdsInRange("E1", now.minusYears(100), now))
        assertEquals(0, clocks.getEmployeeUnsynchronizedClockCount("E1"))
        // The last_used_lookup1 setting does not survive the migration.
        assertEquals(emptyList<Any>(), koin<SettingDao>().getAllSettings())
        assertEquals(11, koin<RemoteClockingDatabase>().openHelper.readableDatabase.version)
    }
}
