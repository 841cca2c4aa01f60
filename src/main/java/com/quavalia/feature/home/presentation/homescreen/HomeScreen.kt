/*
 * Builds the home screen of a clocking app that records attendance, job costing, piecework and
 * weighing. HomeScreenRoot gets a view model from Koin and plays one sound for each one-shot event
 * the view model emits. It then hands the view model's state, its action handler and its
 * face-frame handler to the stateless HomeScreen. HomeScreen turns lifecycle changes into enter
 * and leave actions and shows dialogs from state flags. It also draws a top bar and a scrolling
 * body whose fragment is chosen by the current clock mode. Every user callback launches a
 * coroutine in a composition-scoped scope that sends one HomeScreenAction to the suspending
 * onAction, so all changes come back only through a new state.
 */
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

/**
 * Stateful entry point. It connects the view model to the UI and routes the view model's events to
 * sounds. The sync indicator and the advanced menu button are slots filled by the caller and
 * passed straight through to the navigation bar.
 */
@Composable
fun HomeScreenRoot(
    viewModel: HomeScreenViewModel = koinViewModel(),
    syncIndicator: @Composable () -> Unit,
    advancedMenuButton: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // LocalSounds supplies a factory rather than a player, so it is called with the current
    // context to get the object whose play methods are used below.
    val sounds = LocalSounds.current(context)

    // Events are one-shot and not part of the state, so a sound plays once per emission and does
    // not replay when the screen recomposes.
    ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            HomeScreenEvent.OnClockSuccess -> sounds.playClockSuccessSound()
            HomeScreenEvent.OnClockFailure -> sounds.playClockErrorSound()
            HomeScreenEvent.OnWeightReady -> sounds.playWeightReadySound()
            HomeScreenEvent.OnWeightAlarm -> sounds.playWeightLimitAlarmSound()
        }
    }

    // Wrapping the bound references in remember(viewModel) keeps the same function objects across
    // recompositions. As a result, the callbacks that HomeScreen remembers with onAction as a key
    // are rebuilt only when the view model changes.
    HomeScreen(
        state = viewModel.state,
        onAction = remember(viewModel) { viewModel::onAction },
        syncIndicator = syncIndicator,
        advancedMenuButton = advancedMenuButton,
        onFaceFrame = remember(viewModel) { viewModel::offerFaceFrame },
    )
}

/**
 * Stateless screen that draws everything from state and reports user intent only through onAction.
 * The default onFaceFrame, used by the previews, takes ownership of each camera frame and frees it
 * unless it is already recycled. A real handler is likewise the frame's final owner.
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
    // Every callback below launches in this scope. Compose cancels the scope when HomeScreen
    // leaves composition, which also cancels any action still suspended.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    // Previews have no activity window.
    val window = remember {
        // Because remember has no keys, the window is read once. Outside previews, the cast
        // requires the hosting context to be a ComponentActivity.
        if (isPreview) null else (context as ComponentActivity).window
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer and registers a fresh
    // one instead of leaving two observers attached.
    DisposableEffect(lifecycleOwner) {
        // The observer is created inside the effect so that the very same instance is later
        // removed in onDispose.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Adding an observer to an owner that is already resumed replays ON_CREATE,
                // ON_START and ON_RESUME, so OnEnter is sent three times in a row. Its
                // handler must tolerate repeats.
                Lifecycle.Event.ON_CREATE,
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_RESUME,
                    -> coroutineScope.launch {
                    // Each of these events launches its own coroutine, so the repeated OnEnter
                    // calls are separate calls to onAction rather than one merged call.
                    onAction(HomeScreenAction.OnEnter)
                }

                // A move to the background sends OnLeave once for ON_PAUSE and again for
                // ON_STOP, so the stop handler must also be safe to run repeatedly.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                    -> coroutineScope.launch {
                    // ON_DESTROY is also mapped to OnLeave, so a full teardown can send OnLeave up
                    // to three times.
                    onAction(HomeScreenAction.OnLeave)
                }

                else -> {}
            }
        }

        // Registering the observer replays the lifecycle events that the owner has already passed,
        // and that replay produces the repeated OnEnter described above.
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            // Removing the observer on dispose stops lifecycle events from launching actions for a
            // screen that is no longer shown.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Shows the result of the last clock attempt. No dismiss callback is passed here, so the
    // dialog stays until the handler clears isClockResultDialogOpen.
    if (state.isClockResultDialogOpen) ClockingStatusDialog(
        state = state.lastClockingServiceState,
    )

    // Compares the configured limit with the actual net weight. Confirming accepts the over-limit
    // reading, while dismissing cancels the whole weighing attempt rather than only closing the
    // alarm.
    if (state.isWeightLimitAlarmDialogOpen) WeightLimitAlarmDialog(
        limit = state.weighingState.weightLimit,
        actualNetWeight = state.weighingState.actualNetWeight,
        onConfirm = { coroutineScope.launch { onAction(HomeScreenAction.AcceptWeightLimitAlarm) } },
        onDismiss = { coroutineScope.launch { onAction(HomeScreenAction.CancelWeighingAttempt) } },
    )

    // Weighing mode runs authentication inside this dialog. The weight comes from readyWeight, not
    // the piecework quantity. The lock button is hidden (canLock = false), because the dialog's own
    // onDismiss handles cancelling.
    if (state.isWeightReadyDialogOpen) WeightReadyModalDialog(
        weight = state.weighingState.readyWeight,
        onDismiss = {
            coroutineScope.launch {
                // Dismissing the weight-ready dialog sends the same cancel action as dismissing
                // the weight-limit alarm, so both dialogs end the current weighing attempt.
                onAction(HomeScreenAction.CancelWeighingAttempt)
            }
        },
        employeeAuthenticationMethod = {
            EmployeeAuthenticationMethod(
                showFaceTrigger = state.showFaceVerificationTrigger,
                showNfcPrompt = state.showNfcPrompt,
                faceVerificationFrameAssessmentResult = state.faceVerificationFrameAssessmentResult,
                faceExposure = state.faceExposure,
                faceFreezeCamera = state.faceFreezeCamera,
                isFaceVerificationDialogOpen = state.isFaceVerificationDialogOpen,
                onTriggerFaceVerificationManually = {
                    coroutineScope.launch {
                        // Lets the user start face verification by hand when
                        // state.showFaceVerificationTrigger shows the trigger.
                        onAction(HomeScreenAction.TriggerFaceVerification)
                    }
                },
                onToggleLock = {
                    coroutineScope.launch {
                        // The lock button is hidden in this dialog, but the toggle is still wired
                        // to the same action as the main screen's copy.
                        onAction(HomeScreenAction.ToggleFaceVerificationContext)
                    }
                },
                onProcessFaceVerificationFrame = onFaceFrame,
                window = window,
                clockMode = state.currentMode,
                clockDirection = state.clockDirection,
                lookup1 = state.lookupState.selectedLookup1,
                lookup2 = state.lookupState.selectedLookup2,
                quantity = state.weighingState.readyWeight,
                canLock = false,
                isLocked = false,
                onCancelFaceVerification = {
                    coroutineScope.launch {
                        // Stops an ongoing face verification without ending the weighing attempt.
                        onAction(HomeScreenAction.CancelFaceVerification)
                    }
                },
                cameraDirection = state.cameraDirection,
                onFlipCameraDirection = {
                    coroutineScope.launch {
                        // Swaps between cameras. The chosen direction comes back as
                        // state.cameraDirection.
                        onAction(HomeScreenAction.ToggleCameraDirection)
                    }
                },
                flashEnabled = state.flashEnabled,
                onToggleFlash = {
                    coroutineScope.launch {
                        // Flash on or off is held in state.flashEnabled, so the toggle only asks
                        // the handler to flip it.
                        onAction(HomeScreenAction.ToggleFlash)
                    }
                },
            )
        },
    )

    // Takes no callbacks at all, so the dialog closes only when isRemoveWeightDialogOpen turns
    // false.
    if (state.isRemoveWeightDialogOpen) RemoveWeightModalDialog()

    // The top bar holds the date, the time and the navigation bar. The body gets the scaffold's
    // padding so its content starts below that bar.
    Scaffold(
        topBar = {
            Column(
                Modifier
                    .windowInsetsPadding(TopAppBarDefaults.windowInsets)
                    .bottomShadow(32.dp)
                    .background(color = RemoteClockingWhite),
            ) {
                // Adds a medium gap between the inset-padded top edge and the date/time row.
                Spacer(Modifier.size(Spacing.medium))
                DateTimeDisplay()

                // The mode callbacks are remembered with the scope and onAction as keys, so they
                // are rebuilt only when one of those changes. HomeScreenRoot keeps onAction stable
                // for this reason.
                NavigationBar(
                    isOfflineOnlyDevice = state.isOfflineOnlyDevice,
                    availableClockModes = state.availableClockModes,
                    currentMode = state.currentMode,
                    modeSelectDialogOpen = state.isModeSelectDialogOpen,
                    onModeSelectDialogToggle = remember(coroutineScope, onAction) {
                        { coroutineScope.launch { onAction(HomeScreenAction.ToggleModeSelectDialog) } }
                    },
                    onModeSelected = remember(coroutineScope, onAction) {
                        { newMode: ClockMode ->
                            coroutineScope.launch {
                                // The selected mode comes back as state.currentMode, and that
                                // value switches the body fragment below.
                                onAction(
                                    HomeScreenAction.ModeSelected(newMode)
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
            // weight(1f) gives this column all the height left under the top bar. The mode
            // fragment and the authentication section below scroll together inside it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Exactly one fragment is shown, picked by the subtype of the current mode. The
                // four branches test ClockMode.Weighing, ClockMode.Piecework,
                // ClockMode.TimeAttendance and ClockMode.JobCosting.
                when (state.currentMode) {
                    is ClockMode.Weighing -> {
                        // Weighing shows lookups and the live weighing state but no clock buttons.
                        // Clocking in this mode runs through the weight-ready dialog above.
                        WeighingFragment(
                            lookupState = state.lookupState,
                            weighingState = state.weighingState,
                            onLookupSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.LookupSelected(it)) }
                            },
                            onLookupAutoSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.LookupAutoSelected(it)) }
                            },
                            onLookupSearchValueUpdated = { category, query ->
                                coroutineScope.launch {
                                    // The category and the typed text are wrapped together in a
                                    // LookupSearchEvent, so the handler knows which lookup list to
                                    // filter. Piecework and job costing build the same action.
                                    onAction(
                                        HomeScreenAction.LookupSearchValueUpdated(
                                            LookupSearchEvent(
                                                category = category,
                                                searchValue = query,
                                            )
                                        )
                                    )
                                }
                            },
                        )
                    }

                    is ClockMode.Piecework -> {
                        // Piecework adds a quantity field to the lookups. The quantity comes back
                        // as pieceworkState.currentQuantity and is what the authentication section
                        // below receives.
                        PieceworkFragment(
                            lookupState = state.lookupState,
                            pieceworkState = state.pieceworkState,
                            onLookupSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.LookupSelected(it)) }
                            },
                            onLookupAutoSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.LookupAutoSelected(it)) }
                            },
                            onQuantityChanged = {
                                coroutineScope.launch {
                                    // Each edit is sent as an action rather than kept locally, so
                                    // the field shows whatever quantity the handler stores in
                                    // state.
                                    onAction(
                                        HomeScreenAction.CurrentQuantityChanged(
                                            it
                                        )
                                    )
                                }
                            },
                            onLookupSearchValueUpdated = { category, query ->
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.LookupSearchValueUpdated(
                                            LookupSearchEvent(
                                                category = category,
                                                searchValue = query,
                                            )
                                        )
                                    )
                                }
                            },
                        )
                    }

                    is ClockMode.TimeAttendance -> {
                        // Time attendance and job costing send the same clock-in, clock-out and
                        // automatic in/out actions.
                        TimeAttendanceFragment(
                            autoInOut = state.automaticInOut,
                            currentDirection = state.clockDirection,
                            isInOutDisabled = state.isClockInOutDisabled,
                            onClockAutoInOut = {
                                coroutineScope.launch {
                                    // Auto in/out sends no direction of its own. The fragment gets
                                    // the current direction and isClockInOutDisabled from state to
                                    // show the buttons.
                                    onAction(
                                        HomeScreenAction.ClockInOutAuto
                                    )
                                }
                            },
                            onClockIn = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.ClockIn
                                    )
                                }
                            },
                            onClockOut = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.ClockOut
                                    )
                                }
                            },
                        )
                    }

                    is ClockMode.JobCosting -> {
                        // Job costing combines the attendance clock buttons with the lookup
                        // pickers, so a clock is tied to the selected lookups.
                        JobCostingFragment(
                            autoInOut = state.automaticInOut,
                            currentDirection = state.clockDirection,
                            isInOutDisabled = state.isClockInOutDisabled,
                            lookupState = state.lookupState,
                            onClockIn = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.ClockIn
                                    )
                                }
                            },
                            onClockOut = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.ClockOut
                                    )
                                }
                            },
                            onClockAutoInOut = {
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.ClockInOutAuto
                                    )
                                }
                            },
                            onLookupSearchValueUpdated = { category, query ->
                                coroutineScope.launch {
                                    onAction(
                                        HomeScreenAction.LookupSearchValueUpdated(
                                            LookupSearchEvent(
                                                category = category,
                                                searchValue = query,
                                            )
                                        )
                                    )
                                }
                            },
                            onLookupSelected = {
                                coroutineScope.launch { onAction(HomeScreenAction.LookupSelected(it)) }
                            },
                            onLookupAutoSelected = {
                                coroutineScope.launch {
                                    // An automatic pick is sent as a separate action from a user
                                    // pick, matching the other modes.
                                    onAction(
                                        HomeScreenAction.LookupAutoSelected(
                                            it
                                        )
                                    )
                                }
                            },
                            onClockMark = {
                                coroutineScope.launch {
                                    // Job complete (a Mark clock) is offered only in job costing
                                    // mode.
                                    onAction(HomeScreenAction.ClockMark)
                                }
                            },
                        )
                    }
                }
                // Weighing mode uses the weight-ready modal instead.
                if (state.currentMode !is ClockMode.Weighing) {
                    // Outside weighing, the weight passed is pieceworkState.currentQuantity in
                    // every mode, and the lock button shows whether the verification context is
                    // locked. The face, camera and flash callbacks match the
                    // weight-ready dialog's copy, so a change to one block should be made in both.
                    EmployeeAuthenticationMethod(
                        showFaceTrigger = state.showFaceVerificationTrigger,
                        showNfcPrompt = state.showNfcPrompt,
                        faceVerificationFrameAssessmentResult = state.faceVerificationFrameAssessmentResult,
                        faceExposure = state.faceExposure,
                        faceFreezeCamera = state.faceFreezeCamera,
                        isFaceVerificationDialogOpen = state.isFaceVerificationDialogOpen,
                        onTriggerFaceVerificationManually = {
                            coroutineScope.launch {
                                // Same manual trigger as in the weight-ready dialog.
                                onAction(HomeScreenAction.TriggerFaceVerification)
                            }
                        },
                        onToggleLock = {
                            coroutineScope.launch {
                                // The toggle result comes back as
                                // state.isFaceVerificationContextLocked, which is fed to isLocked
                                // below.
                                onAction(HomeScreenAction.ToggleFaceVerificationContext)
                            }
                        },
                        onProcessFaceVerificationFrame = onFaceFrame,
                        window = window,
                        clockMode = state.currentMode,
                        clockDirection = state.clockDirection,
                        lookup1 = state.lookupState.selectedLookup1,
                        lookup2 = state.lookupState.selectedLookup2,
                        quantity = state.pieceworkState.currentQuantity,
                        canLock = true,
                        isLocked = state.isFaceVerificationContextLocked,
                        onCancelFaceVerification = {
                            coroutineScope.launch {
                                // Cancels only the face check. The chosen mode, lookups and
                                // quantity stay as they are.
                                onAction(HomeScreenAction.CancelFaceVerification)
                            }
                        },
                        cameraDirection = state.cameraDirection,
                        onFlipCameraDirection = {
                            coroutineScope.launch {
                                // Camera direction is shared state, so a flip here also applies
                                // when the weight-ready dialog opens.
                                onAction(HomeScreenAction.ToggleCameraDirection)
                            }
                        },
                        flashEnabled = state.flashEnabled,
                        onToggleFlash = {
                            coroutineScope.launch {
                                // Flash state is likewise shared with the weight-ready dialog's
                                // copy.
                                onAction(HomeScreenAction.ToggleFlash)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Each preview renders a fixture state with a no-op onAction. No frame handler is passed, so
 * frames are recycled by default, and inspection mode makes window null, so the activity cast is
 * skipped.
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
    // Piecework fixture, which shows the quantity field and the authentication section under it.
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
    // Weighing fixture. Whether any weighing dialog appears depends only on the flags set in that
    // fixture.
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
    // Job costing fixture, the only preview whose fragment offers the mark clock.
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
        // Starts from the piecework fixture and only sets isModeSelectDialogOpen, to show the
        // navigation bar's mode picker open over that screen.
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
