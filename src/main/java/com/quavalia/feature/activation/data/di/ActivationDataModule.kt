package com.quavalia.feature.activation.data.di

import com.quavalia.feature.activation.data.ActivationRepositoryImpl
import com.quavalia.feature.activation.data.enroll.KtorDdEnrollDataSource
import com.quavalia.feature.activation.data.enroll.buildDdEnrollHttpClient
import com.quavalia.feature.activation.domain.ActivationRepository
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val activationDataModule = module {
    // One shared instance, injected wherever ActivationRepository is requested; constructor
    // dependencies resolve from Koin.
    singleOf(::ActivationRepositoryImpl) bind ActivationRepository::class
    // The enrolment call gets its own unauthenticated client rather than the app's HttpClient.
    single { KtorDdEnrollDataSource(buildDdEnrollHttpClient()) }
}
