package com.quavalia.remoteclocking

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidkeystore.standin.AndroidKeyStoreProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import com.quavalia.feature.activation.presentation.R as ActivationR
import com.quavalia.feature.updates.presentation.R as UpdatesR

/**
 * The start program, run by build/start.sh (its name keeps it out of the plain test run). Starts
 * the app under Robolectric from RemoteClockingApplication through MainActivity on a landscape
 * tablet screen, prints the visible texts and writes a PNG of the screen (-Dstart.png, default
 * target/start.png).
 *
 * With -Dstart.payload=<activation payload> a new device is walked on to the Activate Device
 * screen (permissions granted, intro and permissions continued), and the payload is sent through
 * the debug broadcast (the device gets a front camera for the scanner), as `adb shell am broadcast -a com.quavalia.remoteclocking.debug.ACTIVATE
 * --es payload ...` would on a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(application = RemoteClockingApplication::class, qualifiers = "w1280dp-h800dp-land-mdpi")
class StartRun {

    @Test
    fun start() {
        // The backend stand-in's certificate (build/start.sh), for the https hosts the code calls.
        System.getProperty("start.truststore")?.takeIf { File(it).exists() }?.let {
            System.setProperty("javax.net.ssl.trustStore", it)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
        // Robolectric has no AndroidKeyStore; the Application reads the encrypted activation data.
        AndroidKeyStoreProvider.install()
        try {
            val payload = System.getProperty("start.payload").orEmpty()
            if (payload.isNotBlank()) grantPermissions()

            val activity = AppScreen.launch()
            AppScreen.runUntil { AppScreen.visibleTexts().isNotEmpty() }
            // The update check runs first. Robolectric's network is mobile data, so an update that
            // the backend offers is only announced; the walk acknowledges it.
            AppScreen.run(3_000)

            if (payload.isNotBlank()) {
                AppScreen.click(activity.getString(UpdatesR.string.dialog_ok))
                val continueText = activity.getString(ActivationR.string.activation_intro_continue_button)
                AppScreen.awaitText(activity.getString(ActivationR.string.activation_intro_welcome_heading))
                AppScreen.click(continueText)
                AppScreen.awaitText(activity.getString(ActivationR.string.activation_permissions_heading))
                // Navigation acts once the screen's entry is resumed, after its enter transition.
                AppScreen.run(1_000)
                AppScreen.click(continueText)
                AppScreen.run(1_000)
                activity.sendBroadcast(
                    Intent("com.quavalia.remoteclocking.debug.ACTIVATE")
                        .setPackage(activity.packageName)
                        .putExtra("payload", payload),
                )
                AppScreen.run(5_000)
            }

            println("== Screen (${activity.javaClass.simpleName})")
            AppScreen.visibleTexts().forEach { println(it) }
            val png = File(System.getProperty("start.png") ?: "target/start.png")
            AppScreen.writePng(activity, png)
            println("== PNG: ${png.absolutePath}")
        } finally {
            AndroidKeyStoreProvider.uninstall()
        }
    }

    private fun grantPermissions() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", frontCamera())
    }

    /**
     * The device's front camera, which the activation scanner opens (Robolectric's device has
     * none): what CameraX reads of it, with one 640x480 output in the three formats it uses.
     */
    private fun frontCamera(): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val outputs = StreamConfigurationMapBuilder.newBuilder().apply {
            // HAL formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE), YCbCr_420_888.
            listOf(0x21, 0x22, 0x23).forEach { addOutputSize(it, Size(640, 480)) }
        }.build()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
            )
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
            )
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs)
        }
        return characteristics
    }
}
