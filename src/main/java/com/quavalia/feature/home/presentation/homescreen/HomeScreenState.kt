/*
 * Holds, in one immutable value, what the home screen shows at a given moment: the clock mode and
 * direction, the flags for each dialog, the nested lookup, piecework and weighing states, the two
 * authentication-method fields, and the face-verification and camera settings. Every field is
 * read-only, so a change means building a new instance.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.feature.home.presentation.homescreen.piecework.PieceworkState
import com.quavalia.feature.home.presentation.homescreen.weighing.WeighingState

/**
 * Only isModeSelectDialogOpen and currentMode lack defaults, so every construction must supply
 * them. The other fields start idle, empty, disabled or null, and the camera starts as "front". As
 * a data class, a state is changed with copy() and compared by value across every field.
 */
data class HomeScreenState(

    val isOfflineOnlyDevice: Boolean = false,

    val isModeSelectDialogOpen: Boolean,

    val clockDirection: ClockDirection = ClockDirection.In,

    val currentMode: ClockMode,

    val availableClockModes: List<ClockMode> = emptyList(),

    val showFaceVerificationTrigger: Boolean = false,

    val showNfcPrompt: Boolean = false,

    val automaticInOut: Boolean = false,

    val isClockInOutDisabled: Boolean = false,

    val lookupState: LookupState = LookupState(),

    val pieceworkState: PieceworkState = PieceworkState(),

    val weighingState: WeighingState = WeighingState(),

    val isClockResultDialogOpen: Boolean = false,

    val lastClockingServiceState: ClockingServiceState = ClockingServiceState.Idle,

    val isWeightLimitAlarmDialogOpen: Boolean = false,

    val isWeightReadyDialogOpen: Boolean = false,

    val isRemoveWeightDialogOpen: Boolean = false,

    val isCapturingDialogOpen: Boolean = false,

    val isFaceVerificationDialogOpen: Boolean = false,

    val timeAuthenticators: EmployeeAuthenticationMethod = EmployeeAuthenticationMethod.None,

    val unitAuthenticators: EmployeeAuthenticationMethod = EmployeeAuthenticationMethod.None,

    val isFaceVerificationContextLocked: Boolean = false,

    val faceVerificationFrameAssessmentResult: FaceVerificationFrameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,

    val faceExposure: FaceExposureTarget? = null,

    val faceFreezeCamera: Boolean = false,

    val cameraDirection: String = "front",

    val flashEnabled: Boolean = false,
)
