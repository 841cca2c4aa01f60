/*
 * Creates the NFC status provider for Koin, giving it only the Android context resolved from the
 * scope.
 */
package com.quavalia.core.data.di

import android.content.Context
import com.quavalia.core.data.clocking.nfc.AndroidNfcStatusProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val androidNfcStatusProviderFactory: Scope.(ParametersHolder) -> AndroidNfcStatusProvider = {
    AndroidNfcStatusProvider(
        get<Context>(),
    )
}
