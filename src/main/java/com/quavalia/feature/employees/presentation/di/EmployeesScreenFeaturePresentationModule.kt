/*
 * Registers the employees feature's three view models with Koin; each is built through its
 * constructor reference, with every constructor argument resolved from the Koin graph when a
 * screen requests it.
 */
package com.quavalia.feature.employees.presentation.di

import com.quavalia.feature.employees.presentation.CardScanViewModel
import com.quavalia.feature.employees.presentation.EmployeeDetailsScreenViewModel
import com.quavalia.feature.employees.presentation.EmployeesScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val employeesScreenFeaturePresentationModule = module {
    viewModelOf(::EmployeesScreenViewModel)
    viewModelOf(::EmployeeDetailsScreenViewModel)
    viewModelOf(::CardScanViewModel)
}
