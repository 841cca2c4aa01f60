/*
 * Drives the update check through AutomaticUpdateViewModel and UpdateService as the real Koin data
 * and presentation modules build them. A test module replaces the HTTP client, manifest URL,
 * network monitor and device info. A backend object created once per class serves the manifest and
 * the APK, while Koin is started fresh for every test, so no singleton carries over between tests.
 * viewModel() attaches an event collector and starts a startup check. download() then walks the
 * confirm, download and install steps by writing the file and the status into Robolectric's shadow
 * download manager. Every wait goes through awaitOnMain.
 */
package com.quavalia.feature.updates

import android.app.Application
import android.app.DownloadManager
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.device.DeviceInfo
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import com.quavalia.core.domain.usecases.GetUpdatesManifestUrlUseCase
import com.quavalia.feature.StandInBackend
import com.quavalia.feature.awaitOnMain
import com.quavalia.feature.updates.data.di.automaticUpdatesFeatureDataModule
import com.quavalia.feature.updates.domain.UpdateCheckSource
import com.quavalia.feature.updates.domain.UpdateService
import com.quavalia.feature.updates.domain.UpdateServiceStatus
import com.quavalia.feature.updates.presentation.AutomaticUpdateAction
import com.quavalia.feature.updates.presentation.AutomaticUpdateError
import com.quavalia.feature.updates.presentation.AutomaticUpdateEvent
import com.quavalia.feature.updates.presentation.AutomaticUpdateProcessState
import com.quavalia.feature.updates.presentation.AutomaticUpdateViewModel
import com.quavalia.feature.updates.presentation.di.automaticUpdatesFeaturePresentationModule
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager

/**
 * The update check of the activation/updates route against the backend stand-in, which offers
 * version 4045: the view model and update service as Koin builds them; the test plays the
 * platform's download manager and package installer.
 */
@RunWith(RobolectricTestRunner::class)
class AutomaticUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val events = mutableListOf<AutomaticUpdateEvent>()
    /**
     * Runs event collection on the Main dispatcher; the scope is cancelled after each test.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * The device-info binding reads this on every getVersionCode call, so a test can change it
     * before calling viewModel(). Against the offered 4045, 4044 finds an update and 4045 finds
     * none.
     */
    private var installedVersionCode = 4044L

    @Before
    fun start() {
        startKoin {
            androidContext(app)
            modules(
                automaticUpdatesFeatureDataModule,
                automaticUpdatesFeaturePresentationModule,
                module {
                    // ignoreUnknownKeys lets the manifest carry fields the client's model does not
                    // declare without failing decoding.
                    single { HttpClient(OkHttp) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } } }
                    single<GetUpdatesManifestUrlUseCase> {
                        object : GetUpdatesManifestUrlUseCase {
                            /**
                             * Evaluated on each call, by which time startBackend has set backend.
                             */
                            override fun execute() =
                                backend.url("downloads.example") + "/updates/rc-app-v2/manifest.development.json"
                        }
                    }
                    single<NetworkMonitorService> {
                        object : NetworkMonitorService {
                            override fun initialize() = Unit
                            /**
                             * Always reports online and never on mobile data, so the network state
                             * plays no part in these tests.
                             */
                            override fun isOnline() = MutableStateFlow(true)
                            override fun isOnMobileData() = false
                            override fun recheckState() = Unit
                        }
                    }
                    single<GetDeviceInfoUseCase> {
                        object : GetDeviceInfoUseCase {
                            override fun execute() = DeviceInfo("make", "model", "Android", "15", "2026.09.1-4044")
                            override fun getVersionString() = "2026.09.1"
                            override fun getVersionCode() = installedVersionCode
                            override fun getBuildType() = "environmentDevelopment"
                        }
                    }
                },
            )
        }
    }

    @After
    fun stop() {
        scope.cancel()
        // stopKoin discards every singleton, so the next test resolves a new view model and
        // service.
        stopKoin()
    }

    private fun viewModel(): AutomaticUpdateViewModel =
        KoinPlatform.getKoin().get<AutomaticUpdateViewModel>().also { vm ->
            scope.launch { vm.events.collect { events += it } }
            vm.onAction(AutomaticUpdateAction.CheckForUpdates(UpdateCheckSource.Startup))
        }

    /** Confirms the offered update and ends its download with [status]; a successful one holds [content] (null: the served APK). */
    private fun download(vm: AutomaticUpdateViewModel, content: ByteArray?, status: Int = DownloadManager.STATUS_SUCCESSFUL) {
        // Each step waits for the state the next action needs: ConfirmUpdate is sent only once the
        // prompt is open.
        awaitOnMain { vm.state.isConfirmationPromptOpen }
        vm.onAction(AutomaticUpdateAction.ConfirmUpdate)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        awaitOnMain { downloads.requestCount > 0 }
        // Takes the first download id from 0 to 100 that has a request; firstNotNullOf throws if
        // there is none.
        val request = shadowOf((0L..100L).firstNotNullOf { downloads.getRequest(it) })
        // Stands in for the download manager. With null content the real APK is fetched from the
        // request's URI; otherwise the given bytes go to the requested destination.
        File(request.destination.path!!).writeBytes(content ?: URL(request.uri.toString()).readBytes())
        // Records the outcome on the shadow request. For any status other than success the helper
        // stops here and leaves the failure for the app to report.
        request.status = status
        if (status != DownloadManager.STATUS_SUCCESSFUL) return
        awaitOnMain { AutomaticUpdateEvent.OnUpdateReadyForInstallation in events }
        vm.onAction(AutomaticUpdateAction.StartInstallation(app))
    }

    @Test
    fun `an installed version as new as the offered one needs no update`() {
        installedVersionCode = 4045
        viewModel()
        awaitOnMain { AutomaticUpdateEvent.OnNoUpdateAvailable in events }
    }

    @Test
    fun `a newer version is downloaded, checked and installed`() {
        val vm = viewModel()
        // The version is read only after hasAvailableUpdate turns true.
        assertEquals("2026.10.1-4045", run { awaitOnMain { vm.state.hasAvailableUpdate }; vm.state.updateVersion })
        download(vm, content = null)
        val status = KoinPlatform.getKoin().get<UpdateService>().status
        // replayCache.lastOrNull reads the service's latest status without collecting the flow.
        awaitOnMain { status.replayCache.lastOrNull() == UpdateServiceStatus.InstallComplete }
        // Exactly one installer session shows that the package was handed over for installation.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun `a download whose MD5 differs from the manifest is refused`() {
        val vm = viewModel()
        // These bytes are not the served APK, so their MD5 cannot match the one in the manifest.
        download(vm, content = "not the update".toByteArray())
        awaitOnMain { AutomaticUpdateEvent.OnUpdateFailed(AutomaticUpdateError.InvalidPackage) in events }
        // No installer session may exist for the refused file.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun `a failed download is announced and the update returns to idle`() {
        val vm = viewModel()
        download(vm, content = null, status = DownloadManager.STATUS_FAILED)
        awaitOnMain { AutomaticUpdateEvent.OnDownloadFailed in events }
        awaitOnMain { vm.state.processState == AutomaticUpdateProcessState.Idle }
    }

    companion object {
        private lateinit var backend: StandInBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            // Clears shadow download state that earlier test classes may have left behind.
            ShadowDownloadManager.reset()
            backend = StandInBackend()
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.close()
    }
}
