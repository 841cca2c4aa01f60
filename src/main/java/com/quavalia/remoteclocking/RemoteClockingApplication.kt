/*
 * Sets up the app process: it skips all setup in the ":crash" process, installs the crash handler,
 * configures Timber logging, reads the saved backend choice from encrypted preferences, and then
 * starts Koin with that choice plus the app and feature modules. The order matters. The crash
 * handler goes first. The logging flag is written before initLogging reads it. The backend config
 * is read before startKoin so it can be bound as a fixed instance. The logging flag lives in the
 * plain "com.quavalia.remoteclocking" preferences file under the key enable_logging.
 */
package com.quavalia.remoteclocking

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import co.melvalor.feature.dev_menu.presentation.di.devMenuScreenFeaturePresentationModule

import com.quavalia.biometrics.presentation.di.biometricsFeaturePresentationModule
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.backend.parseBackendKind
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.di.coreDataModule
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.feature.about.presentation.di.aboutFeaturePresentationModule
import com.quavalia.feature.activation.data.di.activationDataModule
import com.quavalia.feature.activation.presentation.di.activationFeaturePresentationModule
import com.quavalia.feature.advanced.presentation.di.advancedFeaturePresentationModule
import com.quavalia.feature.bluetooth.presentation.di.bluetoothSettingsFeaturePresentationModule
import com.quavalia.feature.clock_history.presentation.di.clockHistoryFeaturePresentationModule
import com.quavalia.feature.data_management.data.di.dataManagementFeatureDataModule
import com.quavalia.feature.data_management.presentation.di.dataManagementFeaturePresentationModule
import com.quavalia.feature.employees.presentation.di.employeesScreenFeaturePresentationModule
import com.quavalia.feature.home.presentation.di.homeScreenPresentationModule
import com.quavalia.feature.settings.presentation.di.settingsFeaturePresentationModule
import com.quavalia.feature.sync.data.di.syncFeatureDataModule
import com.quavalia.feature.sync.presentation.di.syncFeaturePresentationModule
import com.quavalia.feature.updates.data.di.automaticUpdatesFeatureDataModule
import com.quavalia.feature.updates.presentation.di.automaticUpdatesFeaturePresentationModule
import com.quavalia.integration.di.coreIntegrationModule
import com.quavalia.remoteclocking.crash.CrashHandler
import com.quavalia.remoteclocking.di.appModule
import com.quavalia.weight_readings.presentation.di.weightReadingsFeaturePresentationModule

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.dsl.module

import timber.log.Timber

class RemoteClockingApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // The crash screen runs in its own ":crash" process; none of the
        // app setup below is done there.
        val processName = Application.getProcessName()
        // getProcessName gives secondary processes the package name plus a ":name" suffix, so the
        // crash process returns here while the main process continues.
        if (processName.endsWith(":crash")) {
            return
        }

        // Install the crash handler first so failures during the setup
        // below are still captured.
        CrashHandler.install(this)

        // Enable debug logging in development environment
        enableDebugLoggingInDevelopment()

        // Initialize logging based on build type
        initLogging()

        // Read the persisted backend selection before Koin starts so it can
        // be provided to the DI graph.
        val startupBackendConfig = readStartupBackendConfig()

        // startKoin throws if a global Koin application is already started, so it must not be
        // called a second time in this process.
        startKoin {
            androidLogger()
            androidContext(this@RemoteClockingApplication)
            // The backend config is bound as a fixed value captured at startup, so a later change
            // to the stored preferences reaches the graph only after the process restarts.
            modules(
                module { single { startupBackendConfig } },
                appModule,
                coreDatabaseModule,
                coreNetworkModule,
                coreDataModule,
                coreIntegrationModule,
                automaticUpdatesFeatureDataModule,
                automaticUpdatesFeaturePresentationModule,
                activationDataModule,
                activationFeaturePresentationModule,
                advancedFeaturePresentationModule,
                settingsFeaturePresentationModule,
                homeScreenPresentationModule,
                syncFeatureDataModule,
                syncFeaturePresentationModule,
                dataManagementFeaturePresentationModule,
                dataManagementFeatureDataModule,
                aboutFeaturePresentationModule,
                clockHistoryFeaturePresentationModule,
                bluetoothSettingsFeaturePresentationModule,
                weightReadingsFeaturePresentationModule,
                employeesScreenFeaturePresentationModule,
                devMenuScreenFeaturePresentationModule,
                biometricsFeaturePresentationModule,
            )
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    /**
     * Reads the persisted backend kind and base URL from the encrypted
     * activation preferences.
     */
    private fun readStartupBackendConfig(): StartupBackendConfig {
        // The master key uses AES256-GCM in the Android Keystore. Preference names are encrypted
        // with deterministic AES256-SIV so the same name can be found again, and values are
        // encrypted with AES256-GCM. Any exception from create or the keystore is not caught here
        // and propagates out of onCreate, after the crash handler is installed.
        val prefs = EncryptedSharedPreferences.create(
            this,
            "activation_info",
            MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        // If KEY_BACKEND_KIND is absent, null is passed on to parseBackendKind. If KEY_BASE_URL is
        // absent, it becomes an empty string. Either way, a config is built whenever the file can
        // be opened.
        return StartupBackendConfig(
            parseBackendKind(
                prefs.getString("KEY_BACKEND_KIND", null),
            ),
            prefs.getString("KEY_BASE_URL", null) ?: "",
        )
    }

    /**
     * Returns a fixed string, so both environment checks below take the development path.
     */
    private val buildType: String
        get() = "environmentDevelopment"

    /**
     * Turns on the persisted logging flag in development and testing builds.
     */
    private fun enableDebugLoggingInDevelopment() {
        val bootPrefs: SharedPreferences =
            getSharedPreferences("com.quavalia.remoteclocking", MODE_PRIVATE)
        if (buildType == "environmentDevelopment" || buildType == "environmentTesting") {
            @Suppress("TooGenericExceptionCaught")
            try {
                // commit = true writes to disk synchronously rather than in the background, so the
                // flag is stored before initLogging reads it a moment later.
                bootPrefs.edit(commit = true) { putBoolean("enable_logging", true) }
            } catch (e: Exception) {
                Timber.e("Failed to enable debug logging in debug environment: ${e.message}")
            }
        }
    }

    /** Plants the Timber debug tree and, when enabled, the file logging tree. */
    private fun initLogging() {
        if (buildType == "environmentDevelopment" || buildType == "environmentTesting") {
            Timber.plant(Timber.DebugTree())
        }

        // Wrapped defensively: logging must never take the process down.
        val enableFileLogging = getSharedPreferences(
            "com.quavalia.remoteclocking",
            MODE_PRIVATE,
        ).getBoolean("enable_logging", false)
        // Reads false when the key was never written. In development and testing,
        // enableDebugLoggingInDevelopment has just set it to true, so file logging is attempted.
        if (enableFileLogging) {
            @Suppress("TooGenericExceptionCaught")
            try {
                // Throwable rather than Exception is caught, so even an Error raised while
                // creating the tree leaves the app running without file logging.
                Timber.plant(FileLoggingTree(this))
            } catch (t: Throwable) {
                Timber.e(t, "Failed to initialise file logging; continuing without it")
            }
        }
    }
}
