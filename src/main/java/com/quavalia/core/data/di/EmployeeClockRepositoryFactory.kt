/*
 * Builds the employee clock repository for Koin, and its only dependency is the local clock data
 * source resolved from the scope.
 */
package com.quavalia.core.data.di

import com.quavalia.core.data.EmployeeClockRepositoryImpl
import com.quavalia.core.domain.employee_clock.LocalEmployeeClockDataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val employeeClockRepositoryFactory: Scope.(ParametersHolder) -> EmployeeClockRepositoryImpl = {
    EmployeeClockRepositoryImpl(
        get<LocalEmployeeClockDataSource>(),
    )
}
