/*
 * Registers the data layer's implementations in a Koin container, mapping each domain interface to
 * one shared instance. Every definition is a singleton built on first request, except the flash
 * session state, which is built when the container starts, so the order of declarations here is
 * not the order of creation. The backend provider decides which auth strategy is built, and that
 * strategy is built into the single HttpClient, so the backend kind read at first resolution fixes
 * networking for the life of the container. One encrypted storage object backs the session, token,
 * sync-cursor and provisioning interfaces, and the clocking, NFC and face components draw on these
 * shared pieces.
 */
package com.quavalia.core.data.di

import android.content.Context
import com.quavalia.core.data.ClockRepositoryImpl
import com.quavalia.core.data.DeviceConfigurationRepositoryImpl
import com.quavalia.core.data.EmployeeAuthRepositoryImpl
import com.quavalia.core.data.EmployeeClockRepositoryImpl
import com.quavalia.core.data.EmployeeRepositoryImpl
import com.quavalia.core.data.EventBusImpl
import com.quavalia.core.data.FaceRegistrationServiceImpl
import com.quavalia.core.data.LookupRepositoryImpl
import com.quavalia.core.data.SessionInformationRepositoryImpl
import com.quavalia.core.data.SettingsRepositoryImpl
import com.quavalia.core.data.WeighingServiceImpl
import com.quavalia.core.data.auth.EncryptedSessionStorage
import com.quavalia.core.data.backend.BackendProviderImpl
import com.quavalia.core.data.backend.BaseUrlProviderImpl
import com.quavalia.core.data.cleanup.RoomLocalDataCleaner
import com.quavalia.core.data.clocking.ClockingServiceImpl
import com.quavalia.core.data.clocking.face_recognition.FaceAuthenticatorImpl
import com.quavalia.core.data.clocking.nfc.AndroidNfcAuthenticatorImpl
import com.quavalia.core.data.clocking.nfc.AndroidNfcStatusProvider
import com.quavalia.core.data.clocking.nfc.CardScannerImpl
import com.quavalia.core.data.clocking.nfc.CardTransceiverFactory
import com.quavalia.core.data.clocking.nfc.DdCardVerification
import com.quavalia.core.data.clocking.nfc.LegacyTimeIdVerification
import com.quavalia.core.data.clocking.nfc.MifareClassicTransceiverFactory
import com.quavalia.core.data.clocking.nfc.NfcAuthenticator
import com.quavalia.core.data.clocking.verify_policies.ClockVerificationPolicyExecutor
import com.quavalia.core.data.clocking.verify_policies.ClockVerificationPolicyExecutorImpl
import com.quavalia.core.data.clocking.verify_policies.EmployeeIsActivePolicy
import com.quavalia.core.data.clocking.verify_policies.EmployeeIsAllowedPolicy
import com.quavalia.core.data.clocking.verify_policies.EnforceAccessControlPolicy
import com.quavalia.core.data.clocking.verify_policies.TimePenaltyPolicy
import com.quavalia.core.data.networking.AuthStrategy
import com.quavalia.core.data.networking.DdAuthStrategy
import com.quavalia.core.data.networking.HttpClientFactory
import com.quavalia.core.data.networking.RcAuthStrategy
import com.quavalia.core.data.settings.InMemoryFlashSessionState
import com.quavalia.core.data.settings.SharedPreferencesDeviceToggleStore
import com.quavalia.core.data.usecases.DeProvisionDeviceUseCaseImpl
import com.quavalia.core.data.usecases.IsDeviceActivatedUseCaseImpl
import com.quavalia.core.data.usecases.MaybeMigrateToDdUseCaseImpl
import com.quavalia.core.data.usecases.ObserveUnsyncedClockCountUseCaseImpl
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.domain.DdSyncCursorStorage
import com.quavalia.core.domain.DdTokenStorage
import com.quavalia.core.domain.LocalDataCleaner
import com.quavalia.core.domain.ProvisioningStore
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.backend.BaseUrlProvider
import com.quavalia.core.domain.cardscan.CardScanner
import com.quavalia.core.domain.cardscan.NfcStatusProvider
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.ClockingService
import com.quavalia.core.domain.device.DeviceConfigurationRepository
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.employee_clock.EmployeeClockRepository
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.lookup.LookupRepository
import com.quavalia.core.domain.session.SessionInformationRepository
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.usecases.DeProvisionDeviceUseCase
import com.quavalia.core.domain.usecases.IsDeviceActivatedUseCase
import com.quavalia.core.domain.usecases.MaybeMigrateToDdUseCase
import com.quavalia.core.domain.usecases.ObserveUnsyncedClockCountUseCase
import com.quavalia.core.domain.weighing.WeighingService
import io.ktor.client.HttpClient
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Koin module for core data layer (repositories).
 */
val coreDataModule = module {
    // Backend selection
    singleOf(::BackendProviderImpl) bind BackendProvider::class
    // singleOf resolves each constructor parameter of the implementation by type with get(), and
    // bind adds the interface as an extra lookup key for that same instance.
    singleOf(::BaseUrlProviderImpl) bind BaseUrlProvider::class

    // Auth strategy depends on the active backend
    single<AuthStrategy> {
        // The kind is read only once, when this singleton is first built. The chosen strategy, and
        // the HttpClient made from it, keep that choice even if the provider's kind changes later.
        val provider = get<BackendProvider>()
        // Any kind other than DDConnect falls through to RcAuthStrategy, so a new backend kind
        // would get the rc strategy unless this branch is extended.
        if (provider.kind == BackendKind.DDConnect) {
            DdAuthStrategy(
                tokenStorage = get<DdTokenStorage>(),
                eventBus = get<EventBus>(),
            )
        } else {
            RcAuthStrategy(
                sessionStorage = get<SessionStorage>(),
                eventBus = get<EventBus>(),
            )
        }
    }

    // Ktor HttpClient
    single<HttpClient> {
        // The factory exists only long enough to build the client and is not registered. The
        // client carries the one AuthStrategy and BaseUrlProvider resolved here.
        HttpClientFactory(
            authStrategy = get<AuthStrategy>(),
            baseUrlProvider = get<BaseUrlProvider>(),
        ).build()
    }

    // Event bus
    singleOf(::EventBusImpl) bind EventBus::class

    // Encrypted session storage, bound to all storage interfaces
    singleOf(::EncryptedSessionStorage) binds arrayOf(
        SessionStorage::class,
        DdTokenStorage::class,
        DdSyncCursorStorage::class,
        ProvisioningStore::class,
    )

    // Device-toggle persistence.
    single<DeviceToggleStore> {
        // Context is resolved from the container, so a Context definition must be registered
        // before this store is first requested. MODE_PRIVATE keeps the "device_toggles"
        // preferences file private to this app.
        val prefs = get<Context>().getSharedPreferences("device_toggles", Context.MODE_PRIVATE)
        SharedPreferencesDeviceToggleStore(prefs)
    }

    // Flash LED session state, created at start from the persisted flash setting.
    single<FlashSessionState>(createdAtStart = true) {
        // Because of createdAtStart, this is built while the container starts, which also forces
        // DeviceToggleStore and Context to resolve at that point. flashEnabled is read once, then,
        // to seed the in-memory state.
        InMemoryFlashSessionState(get<DeviceToggleStore>().flashEnabled)
    }

    // Local data cleaner backed by the Room database.
    single<LocalDataCleaner> {
        RoomLocalDataCleaner(
            database = get<RemoteClockingDatabase>(),
        )
    }

    // De-provision orchestration.
    single<DeProvisionDeviceUseCase> {
        // Both collaborators are shared singletons, so the ProvisioningStore given here is the
        // same EncryptedSessionStorage instance that also serves as session and token storage.
        DeProvisionDeviceUseCaseImpl(
            provisioningStore = get<ProvisioningStore>(),
            localDataCleaner = get<LocalDataCleaner>(),
        )
    }

    // Observe unsynced clock count.
    singleOf(::ObserveUnsyncedClockCountUseCaseImpl) bind ObserveUnsyncedClockCountUseCase::class

    // rc→DD migration.
    single<MaybeMigrateToDdUseCase> {
        // The bare get() calls take their types from the constructor's parameter types. Each must
        // match exactly one definition in the container, or resolution fails when this use case is
        // first requested.
        MaybeMigrateToDdUseCaseImpl(
            mdmProviderAdapter = get(),
            backendProvider = get(),
            provisioningStore = get(),
            ddTokenStorage = get(),
        )
    }

    // Activation-state probe.
    single<IsDeviceActivatedUseCase> {
        // The same storage instance arrives twice here, once as SessionStorage and once as
        // DdTokenStorage, together with the backend provider.
        IsDeviceActivatedUseCaseImpl(
            sessionStorage = get<SessionStorage>(),
            backendProvider = get<BackendProvider>(),
            ddTokenStorage = get<DdTokenStorage>(),
        )
    }

    // Repository bindings
    singleOf(::SettingsRepositoryImpl) bind SettingRepository::class
    // Each repository is a lazy singleton whose constructor dependencies are filled by type from
    // this container, so adding a constructor parameter needs a matching definition somewhere in
    // the container.
    singleOf(::ClockRepositoryImpl) bind ClockRepository::class
    singleOf(::EmployeeRepositoryImpl) bind EmployeeRepository::class
    singleOf(::EmployeeAuthRepositoryImpl) bind EmployeeAuthRepository::class
    singleOf(::LookupRepositoryImpl) bind LookupRepository::class
    singleOf(::EmployeeClockRepositoryImpl) bind EmployeeClockRepository::class
    singleOf(::SessionInformationRepositoryImpl) bind SessionInformationRepository::class
    singleOf(::DeviceConfigurationRepositoryImpl) bind DeviceConfigurationRepository::class

    // Clock verification policy chain
    single<ClockVerificationPolicyExecutor> {
        // The policies are handed over as a list in this fixed order. Only the last two take a
        // container dependency, each resolved by its constructor's parameter type.
        ClockVerificationPolicyExecutorImpl(
            listOf(
                EmployeeIsActivePolicy(),
                EmployeeIsAllowedPolicy(),
                TimePenaltyPolicy(get()),
                EnforceAccessControlPolicy(get()),
            )
        )
    }

    // Face registration
    singleOf(::FaceRegistrationServiceImpl) bind FaceRegistrationService::class

    // Weighing service
    singleOf(::WeighingServiceImpl) bind WeighingService::class

    // Card verification
    singleOf(::LegacyTimeIdVerification)
    // LegacyTimeIdVerification is registered under its concrete class so that it can be injected
    // here as the fallback. DdCardVerification is bound to no interface, so callers must request
    // the concrete type.
    single<DdCardVerification> {
        DdCardVerification(
            employeeRepository = get(),
            fallback = get<LegacyTimeIdVerification>(),
        )
    }

    // NFC
    single { CardScannerImpl() } bind CardScanner::class
    // The explicit type makes the MIFARE Classic implementation the answer for anyone asking for
    // CardTransceiverFactory.
    single<CardTransceiverFactory> {
        MifareClassicTransceiverFactory()
    }
    singleOf(::AndroidNfcStatusProvider) bind NfcStatusProvider::class
    // Bind adds NfcAuthenticator as a lookup key alongside the concrete class. Constructor
    // arguments for both NFC components are resolved by type when they are first requested.
    singleOf(::AndroidNfcAuthenticatorImpl) bind NfcAuthenticator::class

    // Face authentication
    singleOf(::FaceAuthenticatorImpl) bind FaceAuthenticator::class

    // Clocking service
    singleOf(::ClockingServiceImpl) bind ClockingService::class
}
