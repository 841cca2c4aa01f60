/*
 * Registers a Koin ViewModel definition that builds the face template manager, taking the employee
 * as a runtime parameter and resolving its other five collaborators from the Koin graph.
 */
package com.quavalia.biometrics.presentation.di

import com.quavalia.biometrics.presentation.face_template_manager.FaceTemplateManagerViewModel
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingRepository

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Koin module for biometrics feature presentation layer dependencies.
 *
 * Provides ViewModel instances for biometric-specific screens:
 * - FaceTemplateManagerViewModel: Template management UI
 */
val biometricsFeaturePresentationModule = module {
    // The caller must pass the employee when requesting the ViewModel, for example with
    // parametersOf(employee), or the parameter destructuring fails at resolution time. Each get
    // resolves by type, so every listed type needs a definition in a loaded module.
    viewModel { (employee: Employee) ->
        FaceTemplateManagerViewModel(
            employee = employee,
            settingRepository = get<SettingRepository>(),
            employeeAuthRepository = get<EmployeeAuthRepository>(),
            faceRegistrationService = get<FaceRegistrationService>(),
            faceAuthenticator = get<FaceAuthenticator>(),
            flashSessionState = get<FlashSessionState>()
        )
    }
}
