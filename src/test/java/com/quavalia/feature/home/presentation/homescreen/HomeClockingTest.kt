/*
 * Drives HomeScreenViewModel and HomeScreenRoot, built by the app's Koin modules on the real
 * database, through card, quantity, job, weighing and face clocking. start sets media info for the
 * result sounds, starts Koin with the RC backend, plain activation preferences and the test's
 * scale, and stores the test employee. stop waits for the background upload and clears the cached
 * database. Settings go through SettingRepository before a view model exists, actions are launched
 * in its scope, and awaitUntil idles the main looper until a state holds.
 */
package com.quavalia.feature.home.presentation.homescreen

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.clocking.ClockingServiceImpl
import com.quavalia.core.data.clocking.nfc.NfcAuthenticator
import com.quavalia.core.data.clocking.nfc.VirtualNfcCard
import com.quavalia.core.data.clocking.nfc.VirtualNfcReader
import com.quavalia.core.data.di.coreDataModule
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.data.face.SyntheticFace
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.bluetooth.BluetoothDevice
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.bluetooth.BluetoothState
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.ClockingService
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.SuccessfulClockStatus
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.feature.home.presentation.di.homeScreenPresentationModule
import com.quavalia.integration.di.coreIntegrationModule
import com.quavalia.remoteclocking.di.appModule
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock

/**
 * The home screen's jobs through HomeScreenViewModel as the app's Koin modules build it, on the
 * real database, clocking service and NFC reader (cards come through its virtual reader, as the
 * debug hooks present them) and a scale fed by the test.
 */
@RunWith(RobolectricTestRunner::class)
class HomeClockingTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Employee number 17 with time id T-17, the value every card tap below carries.
     */
    private val anna = Employee("emp-1", "1", true, true, 17, "T-17", "Anna", "Berg", "", "", "")
    /**
     * The scale's raw output; each value set here is one line the app parses as a reading.
     */
    private val scaleLine = MutableStateFlow(ByteArray(0))
    /**
     * A BluetoothService that is always Connected, lists no devices and ignores scanning and
     * connection calls; only liveData carries data.
     */
    private val scale = object : BluetoothService {
        override val availableDevices = MutableStateFlow(emptyList<BluetoothDevice>())
        override val connectedDevices = MutableStateFlow(emptyList<BluetoothDevice>())
        override val liveData = scaleLine
        override val serviceState = MutableStateFlow<BluetoothState>(BluetoothState.Connected)
        override fun startScanning() = Unit
        override fun stopScanning() = Unit
        override suspend fun autoConnectToAddress(address: String) = Unit
        override suspend fun toggleDeviceConnection(device: BluetoothDevice) = Unit
    }

    @Before
    fun start() {
        // The result sounds: Robolectric's MediaPlayer plays only media it has been told about.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        startKoin {
            androidContext(app)
            modules(
                module { single { StartupBackendConfig(BackendKind.RC, "") } },
                appModule, coreDatabaseModule, coreNetworkModule, coreDataModule, coreIntegrationModule,
                homeScreenPresentationModule,
                // Robolectric has no AndroidKeyStore for the encrypted activation data; the scale is the test's.
                module {
                    // Plain preferences under the name activation_info.
                    single<SharedPreferences> { app.getSharedPreferences("activation_info", Context.MODE_PRIVATE) }
                    single<BluetoothService> { scale }
                },
            )
        }
        runBlocking {
            // Stored before each test, so a T-17 tap finds the employee.
            koin<LocalEmployeeDataSource>().upsertEmployee(anna)
        }
    }

    @After
    fun stop() {
        // A clock's upload (ClockRepositoryImpl.syncRecordInBackground) reads the database in the
        // background; it fails fast here (no backend) and must be done before the database closes.
        Thread.sleep(500)
        // Stops the global context so the next test can start its own.
        stopKoin()
        // Closing the cached database and setting INSTANCE to null makes the next test open a new
        // one.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    @Test
    fun `a card tap clocks the employee in and shows the name, a second tap shows already clocked in`() {
        // Access control is on, so the second tap is checked against the stored In clock.
        setting(SettingId.EnforceAccessControl, "true", SettingType.Boolean)
        // A minimum time of 0 between records, since the two taps come right after each other.
        setting(SettingId.MinTimeBetweenRecords, "0", SettingType.Integer)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RemoteClockingTheme { HomeScreenRoot(syncIndicator = {}, advancedMenuButton = {}) }
        }
        // Waits until the screen is composed and shows its card prompt.
        awaitText("Scan your card")
        // The clocking service reads its settings asynchronously; the tap waits until it allows
        // NFC for the current mode.
        awaitUntil { (koin<ClockingService>() as ClockingServiceImpl).isNfcAllowedForCurrentMode() }

        tap("T-17")
        awaitText("Anna Berg")
        // Reads the stored attendance record, so the In is confirmed in the database and not only
        // on screen.
        val clock = runBlocking { koin<ClockRepository>().getLastAttendanceRecord("emp-1") }
        assertEquals(ClockDirection.In, clock?.direction)

        tap("T-17")
        // The same card again, with the employee already in, shows this refusal.
        awaitText("Already clocked in")
    }

    @Test
    fun `piecework clocks the quantity set on the screen and adds it to the picker total`() {
        // The start mode is stored before the view model is created.
        val vm = viewModel(ClockMode.Piecework)
        // The service has read its settings (the stored default quantity among them).
        awaitUntil { (koin<ClockingService>() as ClockingServiceImpl).isNfcAllowedForCurrentMode() }
        // Sets a quantity of 5.0 in place of the stored default.
        act(vm, HomeScreenAction.CurrentQuantityChanged(5.0))
        awaitUntil { vm.state.pieceworkState.currentQuantity == 5.0 }

        tap("T-17")
        // One tap of 5.0 brings the picker total to 5.0.
        awaitUntil { vm.state.pieceworkState.pickerTotal == 5.0 }
        val success = vm.state.lastClockingServiceState as ClockingServiceState.SuccessfulClock
        // The success state reports the clocked quantity as UnitValue(5.0).
        assertEquals(SuccessfulClockStatus.UnitValue(5.0), success.status)
        val clock = runBlocking { koin<ClockRepository>().getLastClockRecord("emp-1") }
        // The stored record holds the mode and the same quantity.
        assertEquals(ClockMode.Piecework to 5.0, clock?.mode to clock?.quantity)
    }

    @Test
    fun `job costing searches and picks a job, and job complete clocks a mark with its code`() {
        runBlocking {
            // Two job lookups; each lookup's code doubles as its other code field, and the
            // description is what differs.
            koin<LocalLookupDataSource>().upsertLookups(listOf(lookup("J1", "Packing"), lookup("J2", "Sorting")))
        }
        val vm = viewModel(ClockMode.JobCosting)
        // Without access control (the default) the screen offers one automatic in/out control.
        awaitUntil { vm.state.lookupState.availableLookup1Values.size == 2 && vm.state.automaticInOut }
        // "SORT" has to match the description Sorting and not Packing, and neither code contains
        // it, so the search ignores case and looks at descriptions.
        act(vm, HomeScreenAction.LookupSearchValueUpdated(LookupSearchEvent(LookupCategory.Lookup1, "SORT")))
        // After the search only J2 remains.
        awaitUntil { vm.state.lookupState.availableLookup1Values.map { it.code } == listOf("J2") }

        // single fails unless the search left exactly one lookup.
        act(vm, HomeScreenAction.LookupSelected(vm.state.lookupState.availableLookup1Values.single()))
        // ClockMark sets the direction to Mark, so the next tap records a job-complete mark.
        act(vm, HomeScreenAction.ClockMark)
        awaitUntil { vm.state.lookupState.selectedLookup1.code == "J2" && vm.state.clockDirection == ClockDirection.Mark }
        // Waits for NFC to be allowed before tapping.
        awaitUntil { (koin<ClockingService>() as ClockingServiceImpl).isNfcAllowedForCurrentMode() }

        tap("T-17")
        awaitUntil { vm.state.lastClockingServiceState is ClockingServiceState.SuccessfulClock }
        // A mark in job costing reports JobComplete.
        assertEquals(SuccessfulClockStatus.JobComplete, (vm.state.lastClockingServiceState as ClockingServiceState.SuccessfulClock).status)
        val clock = runBlocking { koin<ClockRepository>().getLastClockRecord("emp-1") }
        // The record holds the job costing mode, the Mark direction and the picked code J2.
        assertEquals(listOf(ClockMode.JobCosting, ClockDirection.Mark, "J2"), listOf(clock?.mode, clock?.direction, clock?.lookup1))
    }

    @Test
    fun `a stable weight over the limit raises the alarm, once accepted a card tap clocks it, and the emptied scale weighs the next load`() {
        // A limit of 4.0 with the alarm on: the 4.2 reading below exceeds it, and the later 3.0
        // does not.
        setting(SettingId.WeighingLimit, "4.0", SettingType.Double)
        setting(SettingId.WeighingLimitAlarmEnabled, "true", SettingType.Boolean)
        val vm = viewModel(ClockMode.Weighing)

        // Once the scale weighs (a load shows), a zero arms the attempt; then the same stable
        // reading repeats until the scale calls it ready.
        awaitUntil { scaleLine.value = "    S  1.000kg".toByteArray(); vm.state.weighingState.currentMeasuredWeight == 1.0 }
        // A scale repeats its line: the states are sent from their own coroutines, so a late 1.0 may
        // overtake the first zero.
        awaitUntil { scaleLine.value = "  Z S  0.000kg".toByteArray(); vm.state.weighingState.currentMeasuredWeight == 0.0 }
        awaitUntil {
            // toByteArray makes a new array on every pass, and arrays compare by reference, so the
            // StateFlow accepts each write and the line repeats as a real scale's would.
            scaleLine.value = "    S  4.200kg".toByteArray()
            vm.state.isWeightLimitAlarmDialogOpen
        }
        // The net weight keeps the measured 4.2, while the ready weight is held at the 4.0 limit.
        assertEquals(listOf(4.2, 4.0), listOf(vm.state.weighingState.actualNetWeight, vm.state.weighingState.readyWeight))

        // Accepting the alarm closes it and opens the ready dialog, so a tap can clock.
        act(vm, HomeScreenAction.AcceptWeightLimitAlarm)
        awaitUntil { vm.state.isWeightReadyDialogOpen && !vm.state.isWeightLimitAlarmDialogOpen }
        // The tap records the ready weight for the employee.
        tap("T-17")
        // The recorded weight asks for the scale to be emptied after the result's countdown.
        awaitUntil { vm.state.isRemoveWeightDialogOpen && !vm.state.isWeightReadyDialogOpen }
        val clock = runBlocking { koin<ClockRepository>().getLastClockRecord("emp-1") }
        // The record's quantity is 4.0, the ready weight, not the measured 4.2.
        assertEquals(listOf(ClockMode.Weighing, 4.0), listOf(clock?.mode, clock?.quantity))

        // Emptying the scale closes the prompt and re-arms weighing for the next load.
        awaitUntil { scaleLine.value = "  Z S  0.000kg".toByteArray(); !vm.state.isRemoveWeightDialogOpen }
        awaitUntil {
            // After the zero, a 3.0 load is under the limit, so it reaches the ready dialog with
            // no alarm.
            scaleLine.value = "    S  3.000kg".toByteArray()
            vm.state.isWeightReadyDialogOpen
        }
        // A delta of 0.0 asks for exactly 3.0.
        assertEquals(3.0, vm.state.weighingState.readyWeight, 0.0)
        // Cancelling the attempt closes the ready dialog and asks for the scale to be emptied
        // again.
        act(vm, HomeScreenAction.CancelWeighingAttempt)
        awaitUntil { vm.state.isRemoveWeightDialogOpen && !vm.state.isWeightReadyDialogOpen }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `a face registered for the employee clocks her in when she shows it to the camera`() {
        // The same synthetic face is used to enrol and to verify, so the frames offered later
        // match the stored template.
        val face = SyntheticFace(0xc89678, 50, 110, 35)
        // Liveness is switched off on the device toggles before enrolment and verification.
        koin<DeviceToggleStore>().livenessEnabled = false
        // Enrolment has to finish with Success before the view model is made.
        assertTrue(register(face) is FaceRegistrationServiceState.Success)
        val vm = viewModel(ClockMode.TimeAttendance)
        act(vm, HomeScreenAction.TriggerFaceVerification)
        // The face dialog is open after one idle, before any frame is offered.
        assertTrue(vm.state.isFaceVerificationDialogOpen)

        var frame = 0
        // Allows up to 30 s, because each pass sleeps and advances the clocks instead of returning
        // at once.
        awaitUntil(timeoutMillis = 30_000) {
            // Each frame is 100 ms later on the system clock than the one before.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            // Frames alternate between a turn of 12 and -12, i.e. frame 0 is 12, frame 1 is -12,
            // frame 2 is 12.
            vm.offerFaceFrame(face.frame(turn = if (frame++ % 2 == 0) 12 else -12))
            Thread.sleep(80)
            vm.state.lastClockingServiceState is ClockingServiceState.SuccessfulClock
        }
        val success = vm.state.lastClockingServiceState as ClockingServiceState.SuccessfulClock
        // The face identifies the test employee, and the clock is an In.
        assertEquals("emp-1" to SuccessfulClockStatus.ClockedIn, success.employeeId to success.status)
        // The face dialog closes after the successful clock.
        awaitUntil { !vm.state.isFaceVerificationDialogOpen }
    }

    @Test
    fun `the face screen flips the camera and the flash, and when locked stays open through a clock whose result hides`() {
        val vm = viewModel(ClockMode.TimeAttendance)
        act(vm, HomeScreenAction.TriggerFaceVerification)
        act(vm, HomeScreenAction.ToggleCameraDirection)
        act(vm, HomeScreenAction.ToggleFlash)
        act(vm, HomeScreenAction.ToggleFaceVerificationContext)
        // One toggle of each leaves the camera on back, the flash on and the face context locked.
        awaitUntil { vm.state.cameraDirection == "back" && vm.state.flashEnabled && vm.state.isFaceVerificationContextLocked }
        awaitUntil { (koin<ClockingService>() as ClockingServiceImpl).isNfcAllowedForCurrentMode() }

        tap("T-17")
        // A card tap while the face screen is open still clocks and opens the result dialog.
        awaitUntil { vm.state.lastClockingServiceState is ClockingServiceState.SuccessfulClock && vm.state.isClockResultDialogOpen }
        // The result dialog hides after its 3 s countdown; the locked face screen stays open.
        awaitUntil { !vm.state.isClockResultDialogOpen }
        // The locked face screen is still open after the result dialog has gone.
        assertTrue(vm.state.isFaceVerificationDialogOpen)
    }

    /** Enrols [face] for Anna through the registration service, walking its script of head poses. */
    private fun register(face: SyntheticFace): FaceRegistrationServiceState = runBlocking {
        val service = koin<FaceRegistrationService>()
        // Starts enrolment for the test employee before any frame is offered.
        service.begin(anna)
        // Nine (turn, tilt) poses: straight, turned 35 and back, turned -35 and back, tilted -60,
        // then tilted 35 three times.
        val script = listOf(0 to 0, 35 to 0, 0 to 0, -35 to 0, 0 to 0, 0 to -60, 0 to 35, 0 to 35, 0 to 35)
        // All rounds together get at most 60 s; that is at most 27 frames (3 rounds of 9 poses).
        withTimeout(60_000) {
            for (round in 0 until 3) for ((turn, tilt) in script) {
                // Each frame is 150 ms later on the system clock.
                ShadowSystemClock.advanceBy(Duration.ofMillis(150))
                service.offerFrame(face.frame(turn, tilt))
                // state is a channel; receive suspends until the service sends a state for this
                // frame.
                var state = service.state.receive()
                // Skips NotRegistering states until the service answers the frame with something
                // else.
                while (state == FaceRegistrationServiceState.NotRegistering) state = service.state.receive()
                // Skips one ProcessingRegistration to read the state that follows it.
                if (state == FaceRegistrationServiceState.ProcessingRegistration) state = service.state.receive()
                // Success and Failure both end enrolment and are returned to the caller.
                if (state is FaceRegistrationServiceState.Success || state is FaceRegistrationServiceState.Failure) {
                    return@withTimeout state
                }
            }
            // Reached only when all 27 frames pass without Success or Failure.
            error("the enrolment did not finish")
        }
    }

    /**
     * Resolves T from the global Koin context started in start.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * The view model on a device whose start mode is [mode] (a mode picked at once could be
     * overtaken by the start mode the view model applies when it is created).
     */
    private fun viewModel(mode: ClockMode): HomeScreenViewModel {
        // The mode is stored as the integer fromClockMode gives, written as a string.
        setting(SettingId.DefaultOperationMode, mode.fromClockMode().toString(), SettingType.Integer)
        // The view model reads the start mode when Koin creates it, so the setting has to be
        // stored first.
        return koin<HomeScreenViewModel>().also { vm ->
            lastVm = vm
            // Waits until the view model has applied the stored start mode.
            awaitUntil { vm.state.currentMode == mode }
            // As the screen does when it starts (after the start mode: both set the service's mode).
            act(vm, HomeScreenAction.OnEnter)
        }
    }

    /** Sends [action] as the screen does, from the main thread, where the view model collects. */
    private fun act(vm: HomeScreenViewModel, action: HomeScreenAction) {
        // Launched in the view model's scope, on the main thread; awaitUntil with an always-true
        // condition idles the main looper once for 50 ms, so the action has run when act returns.
        vm.viewModelScope.launch { vm.onAction(action) }
        awaitUntil { true }
    }

    private fun setting(id: SettingId, value: String, type: SettingType) = runBlocking {
        // Runs before the view model or the clocking service that reads the setting exists.
        koin<SettingRepository>().upsertSetting(Setting(id, value, type))
    }

    /**
     * Passes code twice, once as the code and once in the fourth field; the description is what
     * the search matches.
     */
    private fun lookup(code: String, description: String) = Lookup(description, code, LookupCategory.Lookup1, code, null, null)

    /** Presents a card holding [timeId] to the NFC reader's virtual reader. */
    private fun tap(timeId: String) {
        val reader = koin<NfcAuthenticator>() as VirtualNfcReader
        // A virtual card with no memory image, only an NDEF message with one English text record
        // holding timeId.
        reader.present(VirtualNfcCard(null, NdefMessage(NdefRecord.createTextRecord("en", timeId))))
    }

    /**
     * Waits up to 10 s for a node whose text is exactly text.
     */
    private fun awaitText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The latest view model viewModel made, so a timeout can print its state.
     */
    private var lastVm: HomeScreenViewModel? = null
    private fun awaitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // 10 s by default; the face test passes 30 s.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // idleFor advances the looper clock 50 ms per pass, so delayed tasks fire too; the 3 s
            // result countdown needs about 60 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Checked after the idle, so work queued by the previous step has already run.
            if (condition()) return
            // Checked after the condition, so a pass that succeeds right at the deadline still
            // returns; the failure message carries the last view model's state.
            check(System.currentTimeMillis() < end) { "timed out ${lastVm?.state}" }
            Thread.sleep(20)
        }
    }
}
