/*
 * Builds the NFC authenticator for Koin from six collaborators resolved in the calling scope,
 * passed to its constructor by position.
 */
package com.quavalia.core.data.di

import android.content.Context
import com.quavalia.core.data.clocking.nfc.AndroidNfcAuthenticatorImpl
import com.quavalia.core.data.clocking.nfc.CardScannerImpl
import com.quavalia.core.data.clocking.nfc.CardTransceiverFactory
import com.quavalia.core.data.clocking.nfc.DdCardVerification
import com.quavalia.core.data.clocking.nfc.LegacyTimeIdVerification
import com.quavalia.core.domain.backend.BackendProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The parameters holder goes unused, and each get fails when this scope has no definition for that
 * type.
 */
val androidNfcAuthenticatorFactory: Scope.(ParametersHolder) -> AndroidNfcAuthenticatorImpl = {
    AndroidNfcAuthenticatorImpl(
        get<Context>(),
        get<BackendProvider>(),
        get<DdCardVerification>(),
        get<LegacyTimeIdVerification>(),
        get<CardScannerImpl>(),
        get<CardTransceiverFactory>(),
    )
}
