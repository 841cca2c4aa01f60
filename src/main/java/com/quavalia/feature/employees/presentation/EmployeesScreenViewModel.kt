/*
 * Backs the employee list screen. It derives search results from a query StateFlow and decodes
 * stored face JPEGs into thumbnails. It also drives an optional face-identify session. Settings
 * and flash state are collected into the Compose state. Camera frames are handed to an open
 * session, and a match closes the session and emits a one-shot event on the channel.
 */
package com.quavalia.feature.employees.presentation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.FaceIdentifySession
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Employee list with search, face thumbnails and identify-by-face. Search results follow the
 * query through [EmployeeRepository.getAllSearched]; a face match is sent on [channel].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EmployeesScreenViewModel(
    employeeRepository: EmployeeRepository,
    employeeAuthRepository: EmployeeAuthRepository,
    isBiometricsEnabledUseCase: IsBiometricsEnabledUseCase,
    private val faceAuthenticator: FaceAuthenticator,
    private val flashSessionState: FlashSessionState,
    private val settingRepository: SettingRepository,
) : ViewModel() {

    /**
     * isLoading starts as true and becomes false at the first search emission. biometricsEnabled
     * is read once, at construction, and is not updated afterwards.
     */
    var state by mutableStateOf(
        EmployeesScreenState(isLoading = true, biometricsEnabled = isBiometricsEnabledUseCase())
    )
        private set

    /**
     * This is a rendezvous channel by default, so each send suspends until the screen receives the
     * event.
     */
    val channel = Channel<EmployeesScreenEvent>()

    /**
     * Because this is a StateFlow, setting the same search text again emits nothing, so no repeat
     * query runs.
     */
    private val query = MutableStateFlow("")

    /**
     * The employees matching the current query; an empty query lists everyone.
     */
    val results: StateFlow<List<Employee>> = query
        .flatMapLatest { employeeRepository.getAllSearched(it) }
        .onEach { state = state.copy(isLoading = false) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Face thumbnails by employee id, decoded from the stored avatar JPEGs.
     */
    val employeeFaces: StateFlow<Map<String, Bitmap>> = employeeAuthRepository.getAllFaceImageData()
        .map { faces ->
            faces.mapNotNull { (employeeId, jpeg) ->
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { employeeId to it }
            }.toMap()
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private var identifySession: FaceIdentifySession? = null

    /**
     * The camera direction and flash flag reach the state only through these collectors. Actions
     * change the sources, not the state directly.
     */
    init {
        viewModelScope.launch {
            settingRepository.getStringSettingAsFlow(SettingId.LastUsedCameraDirection)
                .collect { direction -> state = state.copy(cameraDirection = direction) }
        }
        viewModelScope.launch {
            flashSessionState.enabled.collect { enabled -> state = state.copy(flashEnabled = enabled) }
        }
    }

    fun onAction(action: EmployeesScreenAction) {
        when (action) {
            is EmployeesScreenAction.OnSearchValueChanged -> query.value = action.searchValue
            EmployeesScreenAction.StartFaceIdentify -> startFaceIdentify()
            EmployeesScreenAction.CancelFaceIdentify -> closeFaceIdentify()
            is EmployeesScreenAction.ProcessIdentifyFrame -> offerIdentifyFrame(action.bitmap)
            EmployeesScreenAction.ToggleFlash -> flashSessionState.toggle()
            EmployeesScreenAction.ToggleCameraDirection -> {
                viewModelScope.launch {
                    // Any value other than "front" switches to "front": "front" becomes "back",
                    // while "back" or anything else becomes "front". The new value reaches the
                    // state through the settings collector in init.
                    val newDirection = if (state.cameraDirection == "front") "back" else "front"
                    settingRepository.upsertSetting(
                        Setting(SettingId.LastUsedCameraDirection, newDirection, SettingType.String)
                    )
                }
            }
            // Navigation is done by the Root.
            EmployeesScreenAction.OpenCardScan,
            EmployeesScreenAction.ViewDetail -> Unit
        }
    }

    /**
     * Hands a camera frame to the open identify session; without one the frame is recycled.
     */
    fun offerIdentifyFrame(bitmap: Bitmap) {
        // The session is read once into a local, so the null check and the hand-off both see the
        // same session.
        val session = identifySession
        if (session == null) {
            // With no session open, this method owns the frame and recycles it.
            if (!bitmap.isRecycled) bitmap.recycle()
            return
        }
        // The session receives the bitmap and must deal with it from here on.
        session.offerFrame(bitmap)
    }

    private fun startFaceIdentify() {
        // If biometrics are disabled, or a session is already open, the request is ignored, so a
        // repeated start never opens a second session.
        if (!state.biometricsEnabled || identifySession != null) return
        val session = faceAuthenticator.openSession()
        identifySession = session
        // Guidance from any previous session is cleared, so the dialog opens idle, unfrozen and
        // without exposure metering.
        state = state.copy(
            isFaceIdentifyDialogOpen = true,
            frameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,
            faceExposure = null,
            faceFreezeCamera = false,
        )
        viewModelScope.launch {
            // The loop consumes the session's events until its channel closes or the view model's
            // scope is cancelled.
            for (event in session.events) {
                when (event) {
                    is FaceClipEvent.Guidance -> state = state.copy(
                        frameAssessmentResult = event.assessment,
                        faceExposure = event.exposure,
                        faceFreezeCamera = event.freezeCamera,
                    )
                    is FaceClipEvent.Identified -> {
                        // The session is closed before the event is sent. Frames that arrive while
                        // the send is suspended are then recycled instead of being offered to a
                        // closed session.
                        closeFaceIdentify()
                        channel.send(EmployeesScreenEvent.EmployeeIdentifiedByFace(event.employee))
                    }
                    // A failed attempt leaves the dialog open and waiting for further guidance.
                    FaceClipEvent.Failed -> Unit
                }
            }
        }
    }

    private fun closeFaceIdentify() {
        // Closing is a no-op when no session is open. The last guidance values stay in the state
        // until the next start resets them.
        identifySession?.close()
        identifySession = null
        state = state.copy(isFaceIdentifyDialogOpen = false, faceFreezeCamera = false)
    }

    override fun onCleared() {
        // The viewModelScope collectors stop on their own when the scope is cancelled. The
        // session, however, has to be closed explicitly here.
        identifySession?.close()
        identifySession = null
    }
}
