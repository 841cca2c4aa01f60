package com.quavalia.core.data.clocking.face_recognition

import android.content.Context

import com.quavalia.core.data.face.FaceClipSession
import com.quavalia.core.domain.authenticator.FaceIdentifySession
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The real Shape-backed identify session. Builds its own internal [CoroutineScope]
 * and a buffered [Channel], wires [FaceClipSession]'s `publishEvent` into
 * `channel.send`, and exposes the result as the contained [FaceIdentifySession]
 * surface. The underlying [FaceClipSession]'s `start/offer/close` lifecycle is never
 * exposed.
 */
internal class ShapeFaceIdentifySession(
    context: Context,
    employeeRepository: EmployeeRepository,
    employeeAuthRepository: EmployeeAuthRepository,
    settingRepository: SettingRepository,
    flashSessionState: FlashSessionState,
    deviceToggles: DeviceToggleStore,
) : FaceIdentifySession {

    // One scope owns the clip session's launched pipeline + terminal-event sender;
    // cancelled in close() so nothing leaks past the session.
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * BUFFERED lets publishEvent's send return at once until the buffer fills; after that, send
     * suspends the pipeline until events are read.
     */
    private val channel = Channel<FaceClipEvent>(capacity = Channel.BUFFERED)

    private val session = FaceClipSession(
        context = context,
        employeeRepository = employeeRepository,
        employeeAuthRepository = employeeAuthRepository,
        settingRepository = settingRepository,
        flashSessionState = flashSessionState,
        deviceToggles = deviceToggles,
        onEvent = { event -> channel.send(event) },
    )

    init {
        // Property initialisers and init blocks run in declaration order, so this must stay below
        // scope, channel and session or start would see uninitialised fields.
        session.start(scope)
    }

    override val events: ReceiveChannel<FaceClipEvent> = channel

    override fun offerFrame(frame: Any) = session.offer(frame)

    override fun close() {
        // Stop the clip session first, then cancel its coroutines so no send is still pending, and
        // only then close the channel so readers of events finish.
        session.close()
        scope.cancel()
        channel.close()
    }
}
