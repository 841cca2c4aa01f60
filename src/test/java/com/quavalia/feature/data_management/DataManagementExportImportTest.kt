/*
 * Runs the data management feature against the app's own Koin modules and database under
 * Robolectric, with exports going into a temporary folder that FolderProvider serves as a document
 * tree. start registers that provider, empties FileProvider's cached roots, installs the key store
 * provider and starts Koin. stop waits for background reads, stops Koin, then closes and clears
 * the cached database. The tests seed employees, clocks and templates through the data sources.
 * They drive the export and import use cases or the view model, then read the results from the
 * folder, the repositories, or the chooser intent the activity started.
 */
package com.quavalia.feature.data_management

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidkeystore.standin.AndroidKeyStoreProvider
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.di.coreDataModule
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.feature.awaitOnMain
import com.quavalia.feature.data_management.data.di.dataManagementFeatureDataModule
import com.quavalia.feature.data_management.domain.ExportBiometricTemplatesUseCase
import com.quavalia.feature.data_management.domain.ExportClockDataUseCase
import com.quavalia.feature.data_management.domain.ExportClockFilters
import com.quavalia.feature.data_management.domain.ImportBiometricTemplatesUseCase
import com.quavalia.feature.data_management.domain.ImportDataUseCase
import com.quavalia.feature.data_management.presentation.DataManagementScreenAction
import com.quavalia.feature.data_management.presentation.DataManagementScreenEvent
import com.quavalia.feature.data_management.presentation.DataManagementScreenRoot
import com.quavalia.feature.data_management.presentation.DataManagementScreenViewModel
import com.quavalia.feature.data_management.presentation.di.dataManagementFeaturePresentationModule
import com.quavalia.feature.sync.data.di.syncFeatureDataModule
import com.quavalia.integration.di.coreIntegrationModule
import com.quavalia.remoteclocking.di.appModule
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Data management joined by the app's Koin modules: the screen's counts, export and share, export and import on a picked folder. */
@RunWith(RobolectricTestRunner::class)
class DataManagementExportImportTest {
    /**
     * An empty rule launches no activity; the share test builds its own with Robolectric, and the
     * rule only finds the composed nodes in it.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so every test gets its own temporary directory;
     * stop deletes it.
     */
    private val folder: File = Files.createTempDirectory("picked").toFile()
    /**
     * The tree URI the use cases receive as the picked folder. Document URIs are built below it,
     * and FolderProvider maps the document id ROOT back to folder.
     */
    private val treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT).toString()
    /**
     * Assigned in start, because the provider only learns the folder's path after Robolectric has
     * created it.
     */
    private lateinit var provider: FolderProvider

    @Before
    fun start() {
        // setupContentProvider registers the provider under AUTHORITY so ContentResolver calls on
        // treeUri reach it; root has to be set before any use case runs, or fileOf reads an
        // uninitialised lateinit.
        provider = Robolectric.setupContentProvider(FolderProvider::class.java, AUTHORITY).apply { root = folder }
        // FileProvider keeps the roots it read for the life of the process; each test here has
        // another external cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The app's session storage is encrypted with a key from the AndroidKeyStore.
        AndroidKeyStoreProvider.install()
        // startKoin throws if a context is already running, which is why stop calls stopKoin after
        // every test.
        startKoin {
            androidContext(app)
            // The first module chooses the DDConnect backend with an empty address; the rest are
            // the app's and the features' own modules.
            modules(
                module { single { StartupBackendConfig(BackendKind.DDConnect, "") } },
                appModule, coreDatabaseModule, coreNetworkModule, coreDataModule, coreIntegrationModule,
                syncFeatureDataModule, dataManagementFeatureDataModule, dataManagementFeaturePresentationModule,
            )
        }
    }

    @After
    fun stop() {
        // The screen's employee list reads the database on an IO thread; let a read in flight end
        // before the database closes.
        Thread.sleep(500)
        // Stops the global context so the next test's start can begin a new one.
        stopKoin()
        AndroidKeyStoreProvider.uninstall()
        // The database class keeps its open instance in the static INSTANCE field. Closing it and
        // setting the field to null makes the next test's first use open a new database, without
        // this test's rows.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
        // Removes the temporary folder together with every exported or planted file in it.
        folder.deleteRecursively()
    }

    @Test
    fun `clocks and face templates export to the picked folder and the templates import again`() = runBlocking {
        // Noon today in UTC, so the one-hour window on either side (11:00 to 13:00) lies within
        // the same day and holds the clock stored below.
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneOffset.UTC)
        get<LocalEmployeeDataSource>(LocalEmployeeDataSource::class.java)
            .upsertEmployee(Employee("E1", "r1", true, true, 1, "T1", "Ann", "Able", "g", "tg", "j"))
        get<LocalClockDataSource>(LocalClockDataSource::class.java).upsertClock(
            Clock(employeeId = "E1", timeId = "T1", timestamp = noon, mode = ClockMode.TimeAttendance, direction = ClockDirection.In)
        )
        val templates = get<EmployeeAuthRepository>(EmployeeAuthRepository::class.java)
        val face = byteArrayOf(1, 2, 3, 4)
        // Template id 0 for E1 of type Face; its data bytes, face, are what the import further
        // down has to restore exactly.
        templates.upsertTemplate(
            AuthenticationTemplate(0, "E1", AuthenticationTemplateType.Face, face, byteArrayOf(9), null, true, noon, false)
        )

        // Exports time and attendance clocks between 11:00 and 13:00 today to treeUri. The file is
        // created through FolderProvider.call and written through its openFile.
        get<ExportClockDataUseCase>(ExportClockDataUseCase::class.java).exportToExternalDestination(
            app, treeUri, ExportClockFilters(noon.minusHours(1), noon.plusHours(1), listOf(ClockMode.TimeAttendance), null, false)
        )
        // Exports only face templates, and only those of E1, into the same folder.
        get<ExportBiometricTemplatesUseCase>(ExportBiometricTemplatesUseCase::class.java)
            .exportToDestination(app, treeUri, listOf(AuthenticationTemplateType.Face), listOf("E1"))

        // The clock export is the one file whose name begins with RemoteClockingInput_; single
        // fails if there is none or more than one.
        val clockFile = folder.listFiles()!!.single { it.name.startsWith("RemoteClockingInput_") }.readText()
        // The file has to begin and end with the two control characters checked here; on failure
        // the message shows the whole file.
        assertTrue(clockFile, clockFile.startsWith("\u0006") && clockFile.endsWith("\u0015"))
        // The record date is looked for with slashes, so a yyyy-MM-dd date from toLocalDate is
        // searched as yyyy/MM/dd.
        assertTrue(clockFile, clockFile.contains(",3,") && clockFile.contains(noon.toLocalDate().toString().replace('-', '/')))

        // Deletes the stored templates on the IO dispatcher, so the import can only pass by
        // reading them back from the exported file.
        withContext(Dispatchers.IO) { templates.deleteAll() }
        // The import reads the template file from treeUri and has to report true.
        assertTrue(get<ImportBiometricTemplatesUseCase>(ImportBiometricTemplatesUseCase::class.java).importData(app, treeUri))
        // single fails unless exactly one face template exists afterwards, so an import that added
        // a duplicate would fail here too.
        val imported = templates.listFaceTemplates().single()
        assertEquals("E1" to AuthenticationTemplateType.Face, imported.employeeId to imported.templateType)
        // Compares contents byte by byte, not array identity.
        assertArrayEquals(face, imported.templateData)
    }

    @Test
    fun `files the folder refuses leave the stored employees and templates as they were, and fail the export`() = runBlocking {
        val employees = get<LocalEmployeeDataSource>(LocalEmployeeDataSource::class.java)
        employees.upsertEmployee(Employee("E1", "r1", true, true, 1, "T1", "Ann", "Able", "g", "tg", "j"))
        val templates = get<EmployeeAuthRepository>(EmployeeAuthRepository::class.java)
        templates.upsertTemplate(
            AuthenticationTemplate(0, "E1", AuthenticationTemplateType.Face, byteArrayOf(1), byteArrayOf(9), null, true, ZonedDateTime.now(), false)
        )
        // Plants both import files with a dummy line and marks their names refused. They can still
        // be listed, but FolderProvider.openFile throws FileNotFoundException for them.
        listOf("RemoteClockingEmployees.dat", "RemoteClockingBiometricTemplates.dat").forEach {
            File(folder, it).writeText("1,2,3,4\n")
            provider.refused += it
        }

        // Both imports still return true although their files cannot be opened. The next asserts
        // show the employee and template already stored are left as they were.
        assertTrue(get<ImportDataUseCase>(ImportDataUseCase::class.java).importData(app, treeUri))
        assertTrue(get<ImportBiometricTemplatesUseCase>(ImportBiometricTemplatesUseCase::class.java).importData(app, treeUri))
        // getAll gives a flow; first takes the list it holds now.
        assertEquals(listOf("E1"), employees.getAll().first().map { it.id })
        assertEquals(1, templates.listFaceTemplates().size)

        val vm = get<DataManagementScreenViewModel>(DataManagementScreenViewModel::class.java)
        val events = mutableListOf<DataManagementScreenEvent>()
        // Collects events on the main dispatcher from before the action, so an event sent while
        // the export runs is not missed; the collector is cancelled at the end.
        val collector = CoroutineScope(Dispatchers.Main).launch { vm.events.collect { events += it } }
        // The test waits for OnExportFailed from this template export into the folder whose
        // planted files are refused.
        vm.onAction(DataManagementScreenAction.ExportBiometricDataLocationSelected(app, Uri.parse(treeUri)))
        awaitOnMain { events.any { it is DataManagementScreenEvent.OnExportFailed } }
        collector.cancel()
    }

    @Test
    fun `the counts show as numbers and export and share hands the export to the chooser through the app's provider`() {
        // runBlocking wraps only the seeding; the rest of the test waits by idling the main
        // thread, not by blocking a coroutine.
        runBlocking {
            get<LocalEmployeeDataSource>(LocalEmployeeDataSource::class.java)
                .upsertEmployee(Employee("E1", "r1", true, true, 1, "T1", "Ann", "Able", "g", "tg", "j"))
            val clocks = get<LocalClockDataSource>(LocalClockDataSource::class.java)
            val noon = LocalDate.now().atTime(12, 0).atZone(ZoneOffset.UTC)
            // Two clocks an hour apart for the same employee, so the screen's total should read 2.
            listOf(noon, noon.plusHours(1)).forEach {
                clocks.upsertClock(Clock(employeeId = "E1", timeId = "T1", timestamp = it, mode = ClockMode.TimeAttendance, direction = ClockDirection.In))
            }
        }
        // A bare activity, created and resumed by Robolectric; it hosts the screen, and its
        // started activities are read afterwards.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = get<DataManagementScreenViewModel>(DataManagementScreenViewModel::class.java)
        activity.setContent { RemoteClockingTheme { DataManagementScreenRoot(vm, onNavigateBack = {}, syncStatusCard = {}) } }
        // totalClockRecords is a Loadable; the test waits until it is Loaded with the value 2.
        awaitOnMain { vm.state.totalClockRecords == Loadable.Loaded(2) }
        assertTrue(composeRule.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty())
        // No node may contain "Loaded", so the total is rendered as its plain number and not as
        // the Loadable's text form.
        composeRule.onAllNodesWithText("Loaded", substring = true).assertCountEquals(0)

        // Export and share takes two actions: the request, then the confirmation carrying the
        // activity and the view model's current filters as they are.
        vm.onAction(DataManagementScreenAction.ExportAndShareClockData)
        vm.onAction(DataManagementScreenAction.ConfirmClockDataExportFilters(activity, vm.clockRecordFilters.value))
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below still
        // returns it.
        awaitOnMain { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the share intent in EXTRA_INTENT, and that intent carries the
        // exported file's URI in EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI has to be a content URI with the app's FileProvider authority, the package name
        // followed by ".provider", and not a file URI.
        assertEquals("content" to "${app.packageName}.provider", uri.scheme to uri.authority)
        assertTrue(uri.toString(), uri.lastPathSegment!!.startsWith("RemoteClockingInput_"))
    }

    /** A document tree on a real folder: the provider the system's folder picker would hand the app. */
    class FolderProvider : ContentProvider() {
        /**
         * The folder behind the tree; start sets it right after the provider is created.
         */
        lateinit var root: File
        /**
         * Display names whose openFile throws FileNotFoundException. A file named here can still
         * be listed and created, but never opened.
         */
        val refused = mutableSetOf<String>()

        /**
         * The document id ROOT is the folder itself; any other id is read as the name of a file
         * directly in it, so the tree is one level deep.
         */
        private fun fileOf(uri: Uri): File =
            DocumentsContract.getDocumentId(uri).let { if (it == ROOT) root else File(root, it) }

        override fun onCreate() = true

        // DocumentsContract.createDocument: a new file in the folder, named as asked.
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            // Handles every call as a document creation and ignores method and arg. createNewFile
            // leaves an existing file untouched. The returned URI uses the name as its document
            // id, which fileOf maps back to the same file.
            val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
            File(root, name).createNewFile()
            val parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
            return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, name)) }
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // A URI whose last segment is children lists every file in the folder, as a
            // child-documents query does; any other URI describes the single document it names.
            val files = if (uri.lastPathSegment == "children") root.listFiles()!!.toList() else listOf(fileOf(uri))
            // Each row holds the requested columns in order; any column not handled below is null.
            return MatrixCursor(projection).apply {
                files.forEach { file ->
                    addRow(projection!!.map { column ->
                        when (column) {
                            Document.COLUMN_DOCUMENT_ID -> if (file == root) ROOT else file.name
                            // Every file that is not a directory reports text/plain, whatever its
                            // content.
                            Document.COLUMN_MIME_TYPE -> if (file.isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                            Document.COLUMN_DISPLAY_NAME -> file.name
                            else -> null
                        }
                    })
                }
            }
        }

        // On a device, a FileOutputStream made on this descriptor does not own it, so the export's
        // sync() after closing the stream finds it open; the JVM's stream closes it. Each call
        // hands a fresh descriptor of the same file, as the device's stays open.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = fileOf(uri)
            // Refused names fail here on open, after query and creation have already succeeded for
            // them.
            if (file.name in refused) throw FileNotFoundException(file.name)
            return object : ParcelFileDescriptor(null as ParcelFileDescriptor?) {
                // Opens a new RandomAccessFile on every call: read-only for mode "r", read-write
                // for every other mode.
                override fun getFileDescriptor(): FileDescriptor = RandomAccessFile(file, if (mode == "r") "r" else "rw").fd
            }
        }

        /**
         * Returns no type, and inserts, updates and deletes nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    private companion object {
        /**
         * The authority the provider is registered under and the tree URI names; ROOT is the id of
         * the tree's root document.
         */
        const val AUTHORITY = "com.quavalia.test.documents"
        const val ROOT = "root"
    }
}
