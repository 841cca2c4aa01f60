/*
 * Runs ClockRepositoryImpl on the real database from coreDatabaseModule under Robolectric. The
 * remote is a hand-written Remote that returns scripted batch ids, upload slots or missing
 * records, and that keeps the filter and hash a reconcile sends. Koin is started before each test.
 * Afterwards it is stopped, and the cached database singleton is closed and cleared by reflection,
 * so `local` and the repository always share one fresh database. The backend kind given to
 * repository() selects the path under test: DD slot handling, RC partial batches, or RC reconcile.
 */
package com.quavalia.core.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockServerState
import com.quavalia.core.domain.clock.ClockSyncResult
import com.quavalia.core.domain.clock.ClockUploadSlot
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.clock.RemoteClockDataSource
import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import java.time.ZonedDateTime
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

/** ClockRepositoryImpl on the real database, with a recording remote. */
@RunWith(RobolectricTestRunner::class)
class ClockRepositoryImplTest {
    /**
     * Whole seconds; every clock time and the reconcile window are measured from this one instant.
     */
    private val now = ZonedDateTime.now().withNano(0)

    /**
     * Any argument left out falls back to its default. With slots left null, the slot upload goes
     * to the interface's own default implementation.
     */
    private class Remote(
        val batchIds: List<String?> = emptyList(),
        val slots: List<ClockUploadSlot?>? = null,
        val missing: List<Clock> = emptyList(),
    ) : RemoteClockDataSource {
        // Both are null until fetchMissingRemoteEmployeeRecords runs, and after that they hold
        // what the repository sent.
        var filter: String? = null
        var heldHash: String? = null
        override suspend fun postClock(clock: Clock): Result<String, DataError.Network> = Result.Success("single")
        // Counts batch calls, so only the first one returns batchIds.
        var batches = 0
        // The first batch gets batchIds; a later pass gets no ids.
        override suspend fun postEmployeeClockBatch(employeeId: String, batch: List<Clock>) =
            Result.Success(if (batches++ == 0) batchIds else batch.map { null })
        // Non-null slots are returned as they are; otherwise the call goes to the
        // RemoteClockDataSource default.
        override suspend fun postEmployeeClockBatchWithSlots(employeeId: String, batch: List<Clock>) =
            slots?.let { Result.Success(it) } ?: super.postEmployeeClockBatchWithSlots(employeeId, batch)
        override suspend fun fetchMissingRemoteEmployeeRecords(
            from: ZonedDateTime, to: ZonedDateTime, employeeId: String, filter: String, heldHash: String,
        ): Result<ClockSyncResult, DataError.Network> {
            this.filter = filter
            this.heldHash = heldHash
            // fullResend is false, so only the listed records are returned for the repository to
            // adopt.
            return Result.Success(ClockSyncResult(missing, fullResend = false))
        }
    }

    @Before
    fun start() {
        startKoin { androidContext(ApplicationProvider.getApplicationContext<Application>()); modules(coreDatabaseModule) }
    }

    @After
    fun stop() {
        stopKoin()
        // getInstance caches the database for the life of the process; each test gets a new file.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    /**
     * Resolved from Koin at each use, so it always reaches the database of the Koin context
     * started for the running test.
     */
    private val local: LocalClockDataSource get() = get(LocalClockDataSource::class.java)

    /**
     * The settings repository runs on the real stored settings, and the anonymous BackendProvider
     * fixes the backend kind for the repository's lifetime.
     */
    private fun repository(kind: BackendKind, remote: Remote) = ClockRepositoryImpl(
        local, remote, SettingsRepositoryImpl(get(LocalSettingDataSource::class.java)),
        object : BackendProvider { override val kind = kind },
    )

    /**
     * All clocks share one employee and one card. A larger minutesAgo gives an older clock, so
     * clock(2) comes before clock(1).
     */
    private fun clock(minutesAgo: Long) = Clock(
        employeeId = "e1", timeId = "card-7", timestamp = now.minusMinutes(minutesAgo),
        mode = ClockMode.TimeAttendance, direction = ClockDirection.In,
    )

    @Test
    fun `DD stores the employee id as time id and applies each upload slot`() = runBlocking {
        // Slots are applied in upload order: the older clock is accepted as srv-1, and the newer
        // one is refused with a server state.
        val remote = Remote(slots = listOf(
            ClockUploadSlot.Accepted("srv-1"),
            ClockUploadSlot.Refused("ERR:LOCKED", ClockServerState("OUT", "IN", 5L)),
        ))
        val repository = repository(BackendKind.DDConnect, remote)
        val first = (repository.upsertClock(clock(2)) as Result.Success).data
        val second = (repository.upsertClock(clock(1)) as Result.Success).data
        // On DD the card value "card-7" is replaced by the employee id as time id.
        assertEquals("e1", local.getById(first)!!.timeId)

        assertEquals(Result.Success(Unit), repository.syncPendingEmployeeClocks("e1"))

        assertEquals("srv-1", local.getById(first)!!.serverId)
        val refused = local.getById(second)!!
        assertNull(refused.serverId)
        // The refusal text "ERR:LOCKED" is stored without its prefix, and the clock keeps no
        // server id.
        assertEquals("LOCKED", refused.editRefusalReason)
    }

    @Test
    fun `RC batch marks only the clocks the server returned an id for`() = runBlocking {
        // One id per pending clock, in upload order; the null leaves the second clock without a
        // server id.
        val repository = repository(BackendKind.RC, Remote(batchIds = listOf("srv-1", null)))
        val first = (repository.upsertClock(clock(2)) as Result.Success).data
        val second = (repository.upsertClock(clock(1)) as Result.Success).data

        repository.syncPendingEmployeeClocks("e1")

        assertEquals(listOf("srv-1"), listOf(first, second).mapNotNull { local.getById(it)!!.serverId })
        // The refused clock stays counted as unsynchronized.
        assertEquals(1, local.getEmployeeUnsynchronizedClockCount("e1"))
    }

    @Test
    fun `RC reconcile sends a bloom filter of the held ids and adopts the returned records`() = runBlocking {
        // Already synced with a server id, so its id belongs in the filter the repository builds.
        val held = clock(3).copy(serverId = "srv-held", isSynced = true)
        // isLocal = false marks the record as one that came from the server.
        val remote = Remote(missing = listOf(clock(2).copy(serverId = "srv-missing", isLocal = false)))
        val repository = repository(BackendKind.RC, remote)
        local.upsertClock(held)

        val result = repository.syncMissingRemoteEmployeeRecords("e1", now.minusHours(1), now)

        assertEquals(Result.Success(Unit), result)
        assertTrue(remote.filter!!.isNotBlank())
        assertEquals("", remote.heldHash)
        // The window holds both the record that was already held and the adopted one, each once.
        assertEquals(
            listOf("srv-held", "srv-missing"),
            local.getEmployeeServerIdsInRange("e1", now.minusHours(1), now).sorted(),
        )
    }
}
