package com.quavalia.integration.di

import com.quavalia.core.domain.StorageManagementService
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.integration.AndroidBluetoothService
import com.quavalia.integration.AndroidStorageManagementServiceImpl
import com.quavalia.integration.mdm.HeadwindMDMProvider

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Core integration module providing Android SDK integrations.
 *
 * This module contains:
 * - Bluetooth
 * - USB storage
 * - MDM provider
 */
val coreIntegrationModule = module {
    // Bluetooth
    single<BluetoothService> {
        // androidContext() is the Context given to Koin at startup.
        AndroidBluetoothService(androidContext())
    }

    // Storage - for external storage management
    single<StorageManagementService> {
        // single keeps one instance, so every caller shares one receiver and one tracked device.
        // Registration happens only when initialize() runs, which this module does not call.
        AndroidStorageManagementServiceImpl(androidContext())
    }

    // MDM Provider
    single<MDMProviderAdapter> {
        HeadwindMDMProvider(androidContext())
    }
}
