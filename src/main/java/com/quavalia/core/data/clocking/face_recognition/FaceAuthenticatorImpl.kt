/*
 * Creates face-identify sessions. The authenticator holds the repositories, settings stores and
 * application context. Each openSession call passes them all into a new ShapeFaceIdentifySession,
 * so every session works over the same collaborators.
 */
package com.quavalia.core.data.clocking.face_recognition

import android.content.Context

import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.FaceIdentifySession
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingRepository

/**
 * [FaceAuthenticator] backed by the Shape face pipeline + repositories.
 *
 * Each [openSession] constructs a fresh, contained [ShapeFaceIdentifySession]; the
 * session lives until [FaceIdentifySession.close].
 */
class FaceAuthenticatorImpl(
    context: Context,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val settingRepository: SettingRepository,
    private val flashSessionState: FlashSessionState,
    private val deviceToggles: DeviceToggleStore,
) : FaceAuthenticator {

    /**
     * Only the application context is kept and passed to sessions, so an Activity or other
     * shorter-lived context given to the constructor is not retained here.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Each call builds a separate session whose init already starts its pipeline. Nothing here
     * tracks open sessions, so the caller must close every one it opens.
     */
    override fun openSession(): FaceIdentifySession =
        ShapeFaceIdentifySession(
            context = appContext,
            employeeRepository = employeeRepository,
            employeeAuthRepository = employeeAuthRepository,
            settingRepository = settingRepository,
            flashSessionState = flashSessionState,
            deviceToggles = deviceToggles,
        )
}
