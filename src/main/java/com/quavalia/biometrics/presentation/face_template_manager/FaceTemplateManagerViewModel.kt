/*
 * Drives the face template management screen by exposing screen state as a StateFlow, one-off
 * events through a channel, and handling UI actions in onAction. Registration progress runs
 * through a Tinder state machine whose onEnter hooks copy each state into
 * registrationProcessState. The init block starts four collectors in viewModelScope for camera
 * direction, flash state, stored face templates and registration service state, each handed this
 * view model. Camera frames go to the registration service only while isRegistrationInProgress is
 * true, and to the identify session only while one is open and the verification dialog shows;
 * otherwise they are recycled. onCleared closes any identify session and cancels registration.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.FaceIdentifySession
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.tinder.StateMachine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class FaceTemplateManagerViewModel(
  internal val employee: Employee,
  private val settingRepository: SettingRepository,
  internal val employeeAuthRepository: EmployeeAuthRepository,
  private val faceRegistrationService: FaceRegistrationService,
  private val faceAuthenticator: FaceAuthenticator,
  private val flashSessionState: FlashSessionState
) : ViewModel() {

  /**
   * Internal rather than private, so same-module code such as the collector classes built with
   * this view model can reach the mutable state.
   */
  internal val _state = MutableStateFlow(FaceTemplateManagerState(employee =  employee))
  val state: StateFlow<FaceTemplateManagerState> = _state.asStateFlow()

  /**
   * A default Channel has no buffer, so send suspends until a collector takes the event, and
   * receiveAsFlow hands each event to only one collector.
   */
  internal val channel = Channel<FaceTemplateManagerEvent>()
  val events: Flow<FaceTemplateManagerEvent> = channel.receiveAsFlow()

  @Volatile
  private var identifySession: FaceIdentifySession? = null

  /**
   * Internal states of the registration machine; each onEnter hook maps its state onto the
   * matching RegistrationProcessState in the screen state.
   */
  sealed class RegistrationState {
    data object Idle : RegistrationState()

    data object Capturing : RegistrationState()

    data object Processing : RegistrationState()

    data class Success(val templateId: Long) : RegistrationState()

    data class Failure(val reason: FaceRegistrationCaptureFailureReason) : RegistrationState()
  }

  /**
   * An event has effect only in a state that declares a handler for it; in any other state the
   * Tinder machine treats the transition as invalid and keeps its current state.
   */
  sealed class RegistrationEvent {
    data object OnBeginCapture : RegistrationEvent()

    data object OnCaptureInProgress : RegistrationEvent()

    data object OnCaptureProcessing : RegistrationEvent()

    data class OnCaptureSuccess(val templateId: Long) : RegistrationEvent()

    data class OnCaptureFailure(val reason: FaceRegistrationCaptureFailureReason) : RegistrationEvent()

    data object OnEndCapture : RegistrationEvent()
  }

  /**
   * Has no subclasses, and no transition below passes a side effect.
   */
  sealed class RegistrationSideEffect

  /**
   * Transitions: Idle goes to Capturing on OnBeginCapture; Capturing goes to Processing, Failure
   * or back to Idle; Processing goes to Success, Failure or Idle; Success and Failure leave only
   * on OnEndCapture. For example, OnCaptureSuccess sent while Capturing is ignored because only
   * Processing handles it.
   */
  internal val mRegistrationStateMachine = StateMachine.create<RegistrationState, RegistrationEvent, RegistrationSideEffect> {
    initialState(RegistrationState.Idle)

    state<RegistrationState.Idle> {
      onEnter {
        // Inside onEnter the receiver is the state object, so this logs the state rather than the
        // view model.
        Timber.d("State: $this")

        _state.update {
          it.copy(
            registrationProcessState = RegistrationProcessState.Idle
          )
        }
      }

      on<RegistrationEvent.OnBeginCapture> {
        transitionTo(
          RegistrationState.Capturing,
        )
      }
    }

    state<RegistrationState.Capturing> {
      onEnter {
        Timber.d("State: $this")

        _state.update {
          it.copy(
            registrationProcessState = RegistrationProcessState.Capturing
          )
        }
      }

      on<RegistrationEvent.OnEndCapture> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Idle,
        )
      }

      on<RegistrationEvent.OnCaptureInProgress> {
        Timber.d("Event: $it")

        // Capturing moves to itself on OnCaptureInProgress, so the machine stays in Capturing.
        transitionTo(
          RegistrationState.Capturing,
        )
      }

      on<RegistrationEvent.OnCaptureProcessing> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Processing,
        )
      }

      on<RegistrationEvent.OnCaptureFailure> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Failure(
            reason = it.reason
          ),
        )
      }
    }

    state<RegistrationState.Processing> {
      onEnter {
        Timber.d("State: $this")

        _state.update {
          it.copy(
            registrationProcessState = RegistrationProcessState.Processing
          )
        }
      }

      on<RegistrationEvent.OnEndCapture> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Idle,
        )
      }

      on<RegistrationEvent.OnCaptureSuccess> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Success(
            templateId = it.templateId
          ),
        )
      }

      on<RegistrationEvent.OnCaptureFailure> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Failure(
            reason = it.reason
          ),
        )
      }
    }

    state<RegistrationState.Success> {
      onEnter {
        Timber.d("State: $this")

        _state.update {
          it.copy(
            registrationProcessState = RegistrationProcessState.Success(templateId = templateId)
          )
        }
      }

      on<RegistrationEvent.OnEndCapture> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Idle,
        )
      }
    }

    state<RegistrationState.Failure> {
      onEnter {
        Timber.d("State: $this")

        _state.update {
          it.copy(
            registrationProcessState = RegistrationProcessState.Failure(reason = reason)
          )
        }
      }

      on<RegistrationEvent.OnEndCapture> {
        Timber.d("Event: $it")

        transitionTo(
          RegistrationState.Idle,
        )
      }
    }
  }

  init {
    viewModelScope.launch {
      settingRepository
        .getStringSettingAsFlow(SettingId.LastUsedCameraDirection)
        .collect(CameraDirectionCollector(this@FaceTemplateManagerViewModel))
    }

    viewModelScope.launch {
      flashSessionState.enabled.collect(FlashEnabledCollector(this@FaceTemplateManagerViewModel))
    }

    viewModelScope.launch {
      // Only the template load is wrapped, so an exception from it clears faceTemplate and records
      // an error message instead of reaching viewModelScope.
      try {
        employeeAuthRepository
          .getEmployeeTemplatesByType(employeeId = employee.id, templateType = AuthenticationTemplateType.Face)
          .collect(TemplatesCollector(this@FaceTemplateManagerViewModel))
      } catch (exception: Exception) {
        _state.update {
          it.copy(
            faceTemplate = null,
            error = "Failed to load data: ${exception.message}",
          )
        }
      }
    }

    viewModelScope.launch {
      // The service exposes its state as a channel; receiveAsFlow means each value is consumed
      // once, by this collector.
      faceRegistrationService.state
        .receiveAsFlow()
        .collect(RegistrationStateCollector(this@FaceTemplateManagerViewModel))
    }
  }

  suspend fun onAction(action: FaceTemplateManagerAction) {
    when (action) {
      FaceTemplateManagerAction.BeginFaceRegister -> {
        beginFaceRegister()
      }

      FaceTemplateManagerAction.CancelFaceRegister -> {
        dismissFaceRegister()
      }

      FaceTemplateManagerAction.ToggleFlash -> {
        flashSessionState.toggle()
      }

      FaceTemplateManagerAction.StartRegistrationProcess -> {
        // The flag is set before begin is called, so offerRegistrationFrame forwards frames that
        // arrive while the service starts.
        _state.update {
          it.copy(isRegistrationInProgress = true)
        }

        faceRegistrationService.begin(employee)
      }

      FaceTemplateManagerAction.ToggleCameraDirection -> {
        viewModelScope.launch {
          settingRepository.upsertSetting(
            Setting(
              id = SettingId.LastUsedCameraDirection,
              value = if (state.value.cameraDirection == "front") "back" else "front",
              type = SettingType.String
            )
          )
        }
      }

      is FaceTemplateManagerAction.ConfirmFaceDataDelete -> {
        confirmFaceDataDelete(action.templateId)
      }

      FaceTemplateManagerAction.CancelFaceDataDelete -> {
        cancelFaceDataDelete()
      }

      FaceTemplateManagerAction.RequestFaceDataDelete -> {
        beginFaceDataDelete()
      }

      is FaceTemplateManagerAction.ConfirmFaceRegister -> {
        confirmFaceRegister(action.templateId)
      }

      FaceTemplateManagerAction.StopFaceCheck -> {
        stopFaceCheck()
      }

      FaceTemplateManagerAction.BeginFaceCheck -> {
        beginFaceCheck()
      }

      is FaceTemplateManagerAction.ProcessRegistrationFrame -> {
        offerRegistrationFrame(action.frame)
      }

      is FaceTemplateManagerAction.ProcessVerificationFrame -> {
        offerVerificationFrame(action.frame)
      }
    }
  }

  private fun beginFaceDataDelete() {
    _state.update {
      it.copy(isDeleteConfirmationDialogOpen = true)
    }
  }

  private fun cancelFaceDataDelete() {
    _state.update {
      it.copy(isDeleteConfirmationDialogOpen = false)
    }
  }

  private fun confirmFaceDataDelete(templateId: Long) {
    // The dialog closes at once, and the deletion runs afterwards on Dispatchers.IO inside
    // viewModelScope.
    _state.update {
      it.copy(isDeleteConfirmationDialogOpen = false)
    }

    viewModelScope.launch {
      withContext(Dispatchers.IO) {
        deleteFaceTemplate(templateId)
      }
    }
  }

  private fun beginFaceRegister() {
    // Clearing the flag makes offerRegistrationFrame recycle frames until StartRegistrationProcess
    // sets it again; OnBeginCapture below has effect only from Idle.
    _state.update {
      it.copy(
        isRegistrationInProgress = false
      )
    }

    mRegistrationStateMachine.transition(RegistrationEvent.OnBeginCapture)
  }

  private fun dismissFaceRegister() {
    // The flag is cleared first so frames arriving afterwards are recycled; OnEndCapture returns
    // the machine to Idle from every state except Idle, where it is ignored.
    _state.update {
      it.copy(
        isRegistrationInProgress = false
      )
    }

    mRegistrationStateMachine.transition(RegistrationEvent.OnEndCapture)

    viewModelScope.launch {
      faceRegistrationService.cancelRegistration()
    }
  }

  private fun confirmFaceRegister(templateId: Long) {
    // Sync is requested before the machine returns to Idle through OnEndCapture, which is ignored
    // if the machine is already Idle.
    employeeAuthRepository.syncTemplateInBackground(templateId)

    mRegistrationStateMachine.transition(RegistrationEvent.OnEndCapture)
  }

  private fun beginFaceCheck() {
    // Replace any running check before opening a new session.
    stopFaceCheck()

    // The new session is stored before the dialog opens, so offerVerificationFrame can hand it
    // frames as soon as isVerificationDialogOpen becomes true.
    val session =  faceAuthenticator.openSession()
    identifySession = session

    _state.update {
      // Each check starts from a clean verification view: Idle assessment, no exposure and an
      // unfrozen camera.
      it.copy(
        isVerificationDialogOpen = true,
        verificationFrameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,
        verificationExposure = null,
        verificationFreezeCamera = false,
      )
    }

    runFaceCheck(session)
  }

  /**
   * Internal, and also called from beginFaceCheck and onCleared; the field is nulled after close
   * so later frames are recycled rather than offered to a closed session.
   */
  internal fun stopFaceCheck() {
    // Calling this with nothing running is harmless.
    identifySession?.close()
    identifySession = null

    _state.update {
      it.copy(isVerificationDialogOpen = false)
    }
  }

  fun offerRegistrationFrame(frame: Bitmap) {
    // Frames that arrive outside a started registration are recycled here, because nothing else
    // takes ownership of them.
    if (!_state.value.isRegistrationInProgress) {
      recycleFrame(frame)
      return
    }

    faceRegistrationService.offerFrame(frame)
  }

  fun offerVerificationFrame(frame: Bitmap) {
    // The field is read once into a local, so the null check and offerFrame use the same session
    // even if stopFaceCheck clears the field in between.
    val session = identifySession
    if (session == null || !_state.value.isVerificationDialogOpen) {
      // Identify is stopped or closed; never leak this frame.
      recycleFrame(frame)
      return
    }

    session.offerFrame(frame)
  }

  private fun recycleFrame(frame: Bitmap) {
    // Skipping frames that are already recycled keeps recycle from being called twice on one
    // bitmap.
    if (!frame.isRecycled) {
      frame.recycle()
    }
  }

  override fun onCleared() {
    stopFaceCheck()
    // viewModelScope is cancelled when the view model is cleared, so cancelRegistration is
    // launched in a separate scope on Dispatchers.Default to let it run after clearing.
    CoroutineScope(Dispatchers.Default).launch {
      faceRegistrationService.cancelRegistration()
    }
    super.onCleared()
  }
}
