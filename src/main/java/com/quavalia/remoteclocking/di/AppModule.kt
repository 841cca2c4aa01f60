/*
 * Holds the Koin definitions contributed at app level: MainViewModel, the app's use case
 * implementations bound to their domain interfaces, the app-wide encrypted SharedPreferences and a
 * separate data source for DD enrolment. Singles are created on first injection and then shared
 * for the life of the process.
 */
package com.quavalia.remoteclocking.di

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.quavalia.core.domain.lookup.RememberedLookupsUseCase
import com.quavalia.core.domain.usecases.CheckRequiredPermissionsUseCase
import com.quavalia.core.domain.usecases.GetCopyrightInformationUseCase
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import com.quavalia.core.domain.usecases.GetSocketUriUseCase
import com.quavalia.core.domain.usecases.GetUpdatesManifestUrlUseCase
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import com.quavalia.feature.activation.data.enroll.KtorDdEnrollDataSource
import com.quavalia.feature.activation.data.enroll.buildDdEnrollHttpClient
import com.quavalia.remoteclocking.MainViewModel
import com.quavalia.remoteclocking.usecases.CheckRequiredPermissionsUseCaseImpl
import com.quavalia.remoteclocking.usecases.GetCopyrightInformationUseCaseImpl
import com.quavalia.remoteclocking.usecases.GetDeviceInfoUseCaseImpl
import com.quavalia.remoteclocking.usecases.GetSocketUriUseCaseImpl
import com.quavalia.remoteclocking.usecases.GetUpdatesManifestUrlUseCaseImpl
import com.quavalia.remoteclocking.usecases.IsBiometricsEnabledUseCaseImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * App-level module: the main view model, the app's use cases and the encrypted preferences that
 * hold the activation data.
 */
val appModule = module {
    // viewModelOf resolves every MainViewModel constructor argument from Koin, so each argument
    // needs a definition here or in another loaded module.
    viewModelOf(::MainViewModel)

    // Use cases
    single<CheckRequiredPermissionsUseCase> { CheckRequiredPermissionsUseCaseImpl(androidContext()) }
    // bind lets consumers ask for the domain interface while one shared instance of the
    // implementation serves all of them.
    singleOf(::GetCopyrightInformationUseCaseImpl) bind GetCopyrightInformationUseCase::class
    singleOf(::GetDeviceInfoUseCaseImpl) bind GetDeviceInfoUseCase::class
    singleOf(::GetSocketUriUseCaseImpl) bind GetSocketUriUseCase::class
    singleOf(::GetUpdatesManifestUrlUseCaseImpl) bind GetUpdatesManifestUrlUseCase::class
    singleOf(::IsBiometricsEnabledUseCaseImpl) bind IsBiometricsEnabledUseCase::class
    // Registered under its own class only, so it can be injected only by that type.
    singleOf(::RememberedLookupsUseCase)

    // The activation data (session storage): the same file and schemes RemoteClockingApplication
    // reads the backend config from before Koin starts.
    single<SharedPreferences> {
        // The master key lives in the Android Keystore. Preference names are encrypted
        // deterministically with AES-SIV, so the same key finds the same entry, and values are
        // encrypted with AES-GCM. Changing the file name or any scheme leaves previously stored
        // activation data unreadable.
        EncryptedSharedPreferences.create(
            androidContext(),
            "activation_info",
            MasterKey.Builder(androidContext())
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // DD enrolment posts without the session's auth, so it gets its own client, not the HttpClient
    // single.
    single { KtorDdEnrollDataSource(buildDdEnrollHttpClient()) }
}
