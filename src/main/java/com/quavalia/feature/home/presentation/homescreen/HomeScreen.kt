package com.quavalia.feature.home.presentation.homescreen

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.bottomShadow
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.home.presentation.homescreen.attendance.TimeAttendanceFragment
import com.quavalia.feature.home.presentation.homescreen.common.ClockingStatusDialog
import com.quavalia.feature.home.presentation.homescreen.common.DateTimeDisplay
import com.quavalia.feature.home.presentation.homescreen.common.EmployeeAuthenticationMethod
import com.quavalia.feature.home.presentation.homescreen.common.WeightLimitAlarmDialog
import com.quavalia.feature.home.presentation.homescreen.costing.JobCostingFragment
import com.quavalia.feature.home.presentation.homescreen.piecework.PieceworkFragment
import com.quavalia.feature.home.presentation.homescreen.weighing.RemoveWeightModalDialog
import com.quavalia.feature.home.presentation.homescreen.weighing.WeighingFragment
import com.quavalia.feature.home.presentation.homescreen.weighing.WeightReadyModalDialog
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.coroutines.launch

@Composable
fun HomeScreenRoot(
    viewModel: HomeScreenViewModel = koinViewModel(),
    syncIndicator: @Composable () -> Unit,
    advancedMenuButton: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // LocalSounds holds a factory rather than a player, and the factory needs the current context.
    val sounds = LocalSounds.current(context)

    // Events are one-shot and only play a sound. None of them changes what is drawn; any visible
    // result arrives through state.
    com.quavalia.core.presentation.ui.ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            HomeScreenEvent.OnClockSuccess -> sounds.playClockSuccessSound()
            HomeScreenEvent.OnClockFailure -> sounds.playClockErrorSound()
            HomeScreenEvent.OnWeightReady -> sounds.playWeightReadySound()
            HomeScreenEvent.OnWeightAlarm -> sounds.playWeightLimitAlarmSound()
        }
    }

    HomeScreen(
        state = viewModel.state,
        onAction = remember(viewModel) { viewModel::onAction },
        syncIndicator = syncIndicator,
        advancedMenuButton = advancedMenuButton,
        onFaceFrame = remember(viewModel) { viewModel::offerFaceFrame },
    )
}

/**
 * The default onFaceFrame recycles each frame, because no one else holds it. Callers such as
 * previews that leave it out do not leak bitmaps. A real consumer becomes responsible for
 * recycling the frames it receives.
 */
@Composable
fun HomeScreen(
    state: HomeScreenState,
    onAction: suspend (HomeScreenAction) -> Unit,
    syncIndicator: @Composable () -> Unit,
    advancedMenuButton: @Composable () -> Unit,
    onFaceFrame: (Bitmap) -> Unit = { bitmap ->
        if (!bitmap.isRecycled) bitmap.recycle()
    },
) {
    // This scope is cancelled when HomeScreen leaves composition, along with any onAction call
    // still suspended in it.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    // Previews have no activity window.
    val window = remember {
        if (isPreview) null else (context as ComponentActivity).window
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer. The old one is removed in
    // onDispose, which stops events after the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // The observer callback is not a suspend context, so each event launches onAction in the
        // composition scope. Events that arrive together may therefore run concurrently rather
        // than in strict order.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Adding an observer to an owner that is already resumed replays ON_CREATE,
                // ON_START and ON_RESUME, so OnLifecycleStart is sent three times in a row. Its
                // handler must tolerate repeats.
                Lifecycle.Event.ON_CREATE,
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_RESUME,
                    -> coroutineScope.launch {
                    onAction(HomeScreenAction.OnLifecycleStart)
                }

                // A move to the background sends OnLifecycleStop once for ON_PAUSE and again for
                // ON_STOP, so the stop handler must also be safe to run repeatedly.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                    -> coroutineScope.launch {
                    onAction(HomeScreenAction.OnLifecycleStop)
                }

                else -> {}
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Each dialog is composed only while its flag is set. Closing any of them is done by the view
    // model clearing the flag, never by this screen.
    if (state.isClockResultDialogOpen) ClockingStatusDialog(
        state = state.lastClockingServiceState,
    )

    // The alarm shows the configured limit next to the measured net weight. Both retry and clear
    // go back through onAction, which decides whether the dialog closes.
    if (state.isWeightLimitAlarmDialogOpen) WeightLimitAlarmDialog(
        weightLimit = state.weighingState.weightLimit,
        actualNetWeight = state.weighingState.actualNetWeight,
        onRetry = { coroutineScope.launch { onAction(HomeScreenAction.OnWeightLimitAlarmRetry) } },
        onClear = { coroutineScope.launch { onAction(HomeScreenAction.OnWeightLimitAlarmClear) } },
    )

    // Weighing mode runs authentication inside this dialog. The weight comes from readyWeight, not
    // the piecework quantity. The inner cancel button is hidden because the dialog's own onCancel
    // handles cancelling.
    if (state.isWeightReadyDialogOpen) WeightReadyModalDialog(
        readyWeight = state.weighingState.readyWeight,
        onCancel = {
            coroutineScope.launch {
                onAction(HomeScreenAction.OnWeightReadyCancel)
            }
        },
        onValidated = {
            EmployeeAuthenticationMethod(
                showFaceVerificationTrigger = state.showFaceVerificationTrigger,
                showNfcPrompt = state.showNfcPrompt,
                showFaceVerification = state.faceVerificationFrameAssessmentResult,
                faceExposure = state.faceExposure,
                faceFreezeCamera = state.faceFreezeCamera,
                isFaceVerificationDialogOpen = state.isFaceVerificationDialogOpen,
                onFaceVerificationFailureTimeout = {
                    coroutineScope.launch {
                        onAction(HomeScreenAction.OnFaceVerificationFailureTimeout)
                    }
                },
                onFaceVerificationSuccessTimeout = {
                    coroutineScope.launch {
                        onAction(HomeScreenAction.OnFaceVerificationSuccessTimeout)
                    }
                },
                onFaceFrame = onFaceFrame,
                window = window,
                currentMode = state.currentMode,
                clockDirection = state.clockDirection,
                selectedLookup1 = state.lookupState.selectedLookup1,
                selectedLookup2 = state.lookupState.selectedLookup2,
                weight = state.weighingState.readyWeight,
                isWeightReady = false,
                isCancelButtonVisible = false,
                onCancelButtonClick = {},
                cameraDirection = state.cameraDirection,
                onCameraDirectionToggle = {
                    coroutineScope.launch {
                        onAction(HomeScreenAction.OnCameraDirectionToggled)
                    }
                },
                isFlashEnabled = state.flashEnabled,
                onFlashToggle = {
                    coroutineScope.launch {
                        onAction(HomeScreenAction.OnFlashToggled)
                    }
                },
            )
        },
    )

    // This dialog takes no callbacks, so the user cannot dismiss it. It stays until
    // isRemoveWeightDialogOpen turns false.
    if (state.isRemoveWeightDialogOpen) RemoveWeightModalDialog()

    Scaffold(
        topBar = {
            Column(
                Modifier
                    .windowInsetsPadding(TopAppBarDefaults.windowInsets)
                    .bottomShadow(32.dp)
                    .background(color = RemoteClockingWhite),
            ) {
                Spacer(Modifier.size(Spacing.medium))
                DateTimeDisplay()

                // Mode switching is two steps: opening the select dialog, then picking a mode.
                // Both go through onAction, so the view model sets isModeSelectDialogOpen and
                // currentMode.
                NavigationBar(
                    isOfflineOnlyDevice = state.isOfflineOnlyDevice,
                    availableClockModes = state.availableClockModes,
                    currentMode = state.currentMode,
                    isModeSelectDialogOpen = state.isModeSelectDialogOpen,
                    onModeSelectClick = remember(coroutineScope, onAction) {
                        { coroutineScope.launch { onAction(HomeScreenAction.OnModeSelectClick) } }
                    },
                    onModeSelected = remember(coroutineScope, onAction) {
                        { newMode: ClockMode ->
                            coroutineScope.launch {
                                onAction(
                                    HomeScreenAction.OnModeSelected(newMode)
                                )
                            }
                        }
                    },
                    syncIndicator = syncIndicator,
                    advancedMenuButton = advancedMenuButton,
                )
            }
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives this column the height left under the top bar. verticalScroll lets
            // the mode content and the authentication block scroll when together they are taller
            // than that.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Exactly one mode fragment is shown, chosen from currentMode. A new ClockMode
                // subtype needs its own branch here.
                when (state.currentMode) {
                    is ClockMode.Weighing -> {
                        WeighingFragment(
                            lookupState = state.lookupState,
                            weighingState = state.weighingState,
                            onClientSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.OnClientSelected(it)) }
                            },
                            onProductSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.OnProductSelected(it)) }
                            },
                            onLookupSearch = { category, query ->
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnLookupSearch(
                                            query = query,
                                            category = category,
                                        )
                                    )
                                }
                            },
                        )
                    }

                    is ClockMode.Piecework -> {
                        PieceworkFragment(
                            lookupState = state.lookupState,
                            pieceworkState = state.pieceworkState,
                            onClientSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.OnClientSelected(it)) }
                            },
                            onProductSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.OnProductSelected(it)) }
                            },
                            onQuantityEnter = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnQuantityChanged(
                                            it
                                        )
                                    )
                                }
                            },
                            onLookupSearch = { category, query ->
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnLookupSearch(
                                            query = query,
                                            category = category,
                                        )
                                    )
                                }
                            },
                        )
                    }

                    is ClockMode.TimeAttendance -> {
                        // Time attendance and job costing send the same clock-in, clock-out and
                        // automatic-toggle actions. Only the direction argument separates in from
                        // out.
                        TimeAttendanceFragment(
                            automaticInOut = state.automaticInOut,
                            clockDirection = state.clockDirection,
                            isClockInOutDisabled = state.isClockInOutDisabled,
                            onAutomaticInOutChanged = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnAutomaticInOutCheckedChange
                                    )
                                }
                            },
                            onActualClockInClick = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnClockInOut(ClockDirection.In)
                                    )
                                }
                            },
                            onActualClockOutClick = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnClockInOut(ClockDirection.Out)
                                    )
                                }
                            },
                        )
                    }

                    is ClockMode.JobCosting -> {
                        JobCostingFragment(
                            automaticInOut = state.automaticInOut,
                            clockDirection = state.clockDirection,
                            isClockInOutDisabled = state.isClockInOutDisabled,
                            lookupState = state.lookupState,
                            onActualClockInClick = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnClockInOut(
                                            ClockDirection.In
                                        )
                                    )
                                }
                            },
                            onActualClockOutClick = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnClockInOut(
                                            ClockDirection.Out
                                        )
                                    )
                                }
                            },
                            onAutomaticInOutChanged = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnAutomaticInOutCheckedChange
                                    )
                                }
                            },
                            onLookupSearch = { category, query ->
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnLookupSearch(
                                            query = query,
                                            category = category,
                                        )
                                    )
                                }
                            },
                            onJobSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.OnJobSelected(it)) }
                            },
                            onActivitySelected = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.OnActivitySelected(
                                            it
                                        )
                                    )
                                }
                            },
                            onClearLookupsClick = {
                                coroutineScope.launch {
                                    // Clearing lookups is offered only in job costing mode. The
                                    // other modes replace their selections through the lookup
                                    // callbacks.
                                    onAction(HomeScreenAction.OnClearLookups)
                                }
                            },
                        )
                    }
                }
                // Weighing mode uses the weight-ready modal instead.
                if (state.currentMode !is ClockMode.Weighing) {
                    // Outside weighing, the weight passed is pieceworkState.currentQuantity in
                    // every mode, and the cancel button appears only while the verification
                    // context is locked. The face, camera and flash callbacks match the
                    // weight-ready dialog's copy, so a change to one block should be made in both.
                    EmployeeAuthenticationMethod(
                        showFaceVerificationTrigger = state.showFaceVerificationTrigger,
                        showNfcPrompt = state.showNfcPrompt,
                        showFaceVerification = state.faceVerificationFrameAssessmentResult,
                        faceExposure = state.faceExposure,
                        faceFreezeCamera = state.faceFreezeCamera,
                        isFaceVerificationDialogOpen = state.isFaceVerificationDialogOpen,
                        onFaceVerificationFailureTimeout = {
                            coroutineScope.launch {
                                onAction(HomeScreenAction.OnFaceVerificationFailureTimeout)
                            }
                        },
                        onFaceVerificationSuccessTimeout = {
                            coroutineScope.launch {
                                onAction(HomeScreenAction.OnFaceVerificationSuccessTimeout)
                            }
                        },
                        onFaceFrame = onFaceFrame,
                        window = window,
                        currentMode = state.currentMode,
                        clockDirection = state.clockDirection,
                        selectedLookup1 = state.lookupState.selectedLookup1,
                        selectedLookup2 = state.lookupState.selectedLookup2,
                        weight = state.pieceworkState.currentQuantity,
                        isWeightReady = true,
                        isCancelButtonVisible = state.isFaceVerificationContextLocked,
                        onCancelButtonClick = {
                            coroutineScope.launch {
                                onAction(HomeScreenAction.OnFaceVerificationCancelled)
                            }
                        },
                        cameraDirection = state.cameraDirection,
                        onCameraDirectionToggle = {
                            coroutineScope.launch {
                                onAction(HomeScreenAction.OnCameraDirectionToggled)
                            }
                        },
                        isFlashEnabled = state.flashEnabled,
                        onFlashToggle = {
                            coroutineScope.launch {
                                onAction(HomeScreenAction.OnFlashToggled)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Previews pass a no-op onAction and rely on the default onFaceFrame, so no view model or Koin
 * setup is needed.
 */
@Preview(showBackground = true)
@Composable
private fun HomeScreenTimeAttendancePreview() {
    RemoteClockingTheme {
        HomeScreen(
            state = DevelopmentPreviewFixtures.homeScreenTimeAttendanceState(),
            onAction = {},
            syncIndicator = {},
            advancedMenuButton = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun HomeScreenPieceworkPreview() {
    RemoteClockingTheme {
        HomeScreen(
            state = DevelopmentPreviewFixtures.homeScreenPieceworkState(),
            onAction = {},
            syncIndicator = {},
            advancedMenuButton = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun HomeScreenWeighingPreview() {
    RemoteClockingTheme {
        HomeScreen(
            state = DevelopmentPreviewFixtures.homeScreenWeighingState(),
            onAction = {},
            syncIndicator = {},
            advancedMenuButton = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun HomeScreenJobCostingPreview() {
    RemoteClockingTheme {
        HomeScreen(
            state = DevelopmentPreviewFixtures.homeScreenJobCostingState(),
            onAction = {},
            syncIndicator = {},
            advancedMenuButton = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun HomeScreenPreviewWithModeSelectDialog() {
    RemoteClockingTheme {
        HomeScreen(
            state = DevelopmentPreviewFixtures.homeScreenPieceworkState().copy(
                isModeSelectDialogOpen = true,
            ),
            onAction = {},
            syncIndicator = {},
            advancedMenuButton = {},
        )
    }
}
