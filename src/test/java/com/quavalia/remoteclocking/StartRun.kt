/*
 * Sets up the JVM with a trust store and the keystore provider, then starts the app and waits for
 * a first frame and the update check. When a payload is given, it walks the activation before
 * printing the screen's texts and saving its image. The provider is removed in finally, so tests
 * that run later in the same JVM start without it.
 */
package com.quavalia.remoteclocking

import androidkeystore.standin.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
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
            // Only the activation walk needs a prepared new device; without a payload the app
            // starts from whatever state it finds.
            if (payload.isNotBlank()) AppScreen.prepareDevice()

            val activity = AppScreen.launch()
            // Waits for the first frame that shows any text before the timed run.
            AppScreen.runUntil { AppScreen.visibleTexts().isNotEmpty() }
            // The update check runs first. Robolectric's network is mobile data, so an update that
            // the backend offers is only announced; the walk acknowledges it.
            AppScreen.run(3_000)

            if (payload.isNotBlank()) {
                // The update announcement is dismissed first, so that the intro can be walked.
                AppScreen.click(activity.getString(UpdatesR.string.dialog_ok))
                AppScreen.activateFromIntro(activity, payload)
            }

            println("== Screen (${activity.javaClass.simpleName})")
            AppScreen.visibleTexts().forEach { println(it) }
            // A relative default path resolves against the working directory.
            val png = File(System.getProperty("start.png") ?: "target/start.png")
            AppScreen.writePng(activity, png)
            println("== PNG: ${png.absolutePath}")
        } finally {
            AndroidKeyStoreProvider.uninstall()
        }
    }
}
