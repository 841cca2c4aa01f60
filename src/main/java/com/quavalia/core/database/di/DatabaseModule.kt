/*
 * Koin module that wires the Room database, its DAOs and the local data sources. The database is
 * built once and shared. Each DAO is read from it, and each data source is built from the database
 * and its DAO, then registered under a domain interface so callers can ask for the interface.
 */
package com.quavalia.core.database.di

import com.quavalia.core.database.DatabaseRepository
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.clock.RoomLocalClockDataSource
import com.quavalia.core.database.employee.RoomLocalEmployeeDataSource
import com.quavalia.core.database.employee_auth.RoomLocalAuthenticationTemplateDataSource
import com.quavalia.core.database.employee_clock.RoomLocalEmployeeClockDataSource
import com.quavalia.core.database.lookup.RoomLocalLookupDataSource
import com.quavalia.core.database.setting.RoomLocalSettingDataSource
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.employee_auth.LocalAuthenticationTemplateDataSource
import com.quavalia.core.domain.employee_clock.LocalEmployeeClockDataSource
import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.settings.LocalSettingDataSource

import kotlinx.coroutines.runBlocking

import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.bind
import org.koin.dsl.module

val coreDatabaseModule = module {
    single {
        // Koin singles are created on first request, so this blocks whichever thread first asks
        // for the database until the call returns.
        runBlocking {
            RemoteClockingDatabase.getInstance(androidApplication())
        }
    }
    // Gets the application context only, not the shared database instance.
    single { DatabaseRepository(context = androidApplication()) }

    // The DAO is registered by its type so the unnamed get() below finds it.
    single { get<RemoteClockingDatabase>().settingDao }
    // bind makes the same instance resolvable both as the Room class and as the interface.
    single { RoomLocalSettingDataSource(settingDao = get()) } bind LocalSettingDataSource::class

    single { get<RemoteClockingDatabase>().clockDao }
    single { RoomLocalClockDataSource(database = get(), clockDao = get()) } bind LocalClockDataSource::class

    single { get<RemoteClockingDatabase>().employeeDao }
    single { RoomLocalEmployeeDataSource(database = get(), dao = get()) } bind LocalEmployeeDataSource::class

    single { get<RemoteClockingDatabase>().lookupDao }
    single { RoomLocalLookupDataSource(database = get(), dao = get()) } bind LocalLookupDataSource::class

    single { get<RemoteClockingDatabase>().authenticationTemplateDao }
    single {
        RoomLocalAuthenticationTemplateDataSource(
            database = get(),
            authenticationTemplateDao = get()
        )
    } bind LocalAuthenticationTemplateDataSource::class


    single { get<RemoteClockingDatabase>().employeeClockDao }
    // Typed as the interface only, so asking for RoomLocalEmployeeClockDataSource directly will
    // not resolve.
    single<LocalEmployeeClockDataSource> {
        RoomLocalEmployeeClockDataSource(
            database = get(),
            employeeClockDao = get()
        )
    }

}
