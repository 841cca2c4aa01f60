/*
 * Builds the face registration service for Koin from the Android context, the employee and
 * employee-auth repositories, and the device toggle store.
 */
package com.quavalia.core.data.di

import android.content.Context
import com.quavalia.core.data.FaceRegistrationServiceImpl
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.settings.DeviceToggleStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * All four dependencies must already be registered in this scope, or resolution fails when the
 * service is created.
 */
val faceRegistrationServiceFactory: Scope.(ParametersHolder) -> FaceRegistrationServiceImpl = {
    FaceRegistrationServiceImpl(
        get<Context>(),
        get<EmployeeRepository>(),
        get<EmployeeAuthRepository>(),
        get<DeviceToggleStore>(),
    )
}
