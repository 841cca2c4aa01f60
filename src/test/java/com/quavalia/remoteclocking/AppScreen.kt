/*
 * Drives the whole app under Robolectric from the test's side. launch builds the launcher activity
 * and keeps its controller, the object's only state, for close. run and runUntil advance the main
 * looper in 20 ms steps while giving background threads real time. visibleTexts and click walk the
 * Compose semantics trees of every window that windows returns, and writePng draws those windows
 * into a bitmap. activateFromIntro builds on awaitText, click and run, and expects prepareDevice
 * to have been called.
 */
package com.quavalia.remoteclocking

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.time.Duration
import com.quavalia.feature.activation.presentation.R as ActivationR

/**
 * Test-side view of the running app under Robolectric: lets the main looper and the app's
 * background work run, reads the visible texts of every window, clicks a text, and draws the
 * screen into a PNG (under @GraphicsMode(NATIVE)).
 */
object AppScreen {

    /**
     * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity (MainActivity),
     * created, started and resumed. The first use of the application context creates the
     * manifest's Application (RemoteClockingApplication) first.
     */
    fun launch(): Activity {
        // Frames run only as run() advances the clock: an unpaused Choreographer advances the clock
        // itself on every frame, so an endless animation (the animated logo) never lets idle() end.
        ShadowChoreographer.setPaused(true)
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // checkNotNull fails the launch if the manifest declares no launcher activity.
        val intent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The controller is kept so close() can take the activity through its teardown.
        return Robolectric.buildActivity(type, intent).setup().also { controller = it }.get()
    }

    private var controller: ActivityController<*>? = null

    /**
     * Destroys the launched activity and lets its last frame run. Compose's main-thread dispatcher
     * outlives the test (a thread local of the main thread): a frame still pending at the test's
     * end would leave it waiting for that frame in the next test, which then draws nothing.
     */
    fun close() {
        // With no controller, nothing is torn down, but the looper still runs.
        controller?.pause()?.stop()?.destroy()
        controller = null
        run(200)
    }

    /** Runs the main looper (advancing its clock frame by frame) for about [millis] of app time. */
    fun run(millis: Long = 500) {
        val looper = shadowOf(Looper.getMainLooper())
        // Steps of 20 ms, with at least one step: 500 gives 25 steps, 30 gives 1, and 0 still runs
        // 1.
        repeat((millis / 20).toInt().coerceAtLeast(1)) {
            looper.idleFor(Duration.ofMillis(20))
            // Start-up and repositories work on Dispatchers.IO: give those threads real time.
            Thread.sleep(5)
        }
        // A final idle runs whatever is due at the time reached, without moving the clock further.
        looper.idle()
    }

    /** Runs the app until [condition] holds or [timeoutMillis] of app time have passed. */
    fun runUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean): Boolean {
        // waited counts app time in 100 ms run() steps, not wall time. For 250, the condition is
        // checked at 0, 100 and 200 and once more after 300, so a change made in the last step
        // still counts.
        var waited = 0L
        while (waited < timeoutMillis) {
            if (condition()) return true
            run(100)
            waited += 100
        }
        return condition()
    }

    /** Runs the app until [text] is on screen. */
    fun awaitText(text: String, timeoutMillis: Long = 20_000): Boolean =
        runUntil(timeoutMillis) { visibleTexts().any { it.contains(text) } }

    /** The root views of every window (activity, dialogs, popups), bottom first. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        // WindowManagerGlobal is hidden API, so its instance and its list of root views are
        // reached by reflection; windows that are not shown are dropped.
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    /**
     * Depth-first search for Compose roots; the search does not look inside a view that is itself
     * a root.
     */
    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> = windows().flatMap { composeRoots(it) }.flatMap {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps the texts of merged children as separate nodes, and walk visits
        // parents before children.
        walk(it.semanticsOwner.unmergedRootSemanticsNode)
        all
    }

    /** The texts on screen, in reading order, text fields included. */
    fun visibleTexts(): List<String> = nodes().flatMap { node ->
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        // Text fields expose their content as EditableText rather than Text, so it is added
        // separately.
        val edit = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        texts + listOfNotNull(edit)
    }.filter { it.isNotBlank() }

    /** Clicks the first clickable element that shows [text] (or whose child does). */
    fun click(text: String): Boolean {
        // The text must equal [text] exactly on the node itself or on one of its direct children;
        // deeper descendants are not checked, and the first match in tree order wins.
        val node = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                (listOf(node) + node.children).any { n ->
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
                }
        } ?: return false
        // A null action invokes nothing, yet the method still runs the looper and returns true.
        node.config[SemanticsActions.OnClick].action?.invoke()
        run(300)
        return true
    }

    /** Draws every window of [activity]'s screen into a PNG at [file]. */
    fun writePng(activity: Activity, file: File) {
        val decor = activity.window.decorView
        // At least 1, because createBitmap rejects a width or height of zero, which is what the
        // decor has before its first layout.
        val width = decor.width.coerceAtLeast(1)
        val height = decor.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows()) {
            val save = canvas.save()
            // Windows other than the activity's (dialogs) are drawn centred.
            if (window !== decor) {
                // With a 1080x1920 decor and a 600x400 dialog, the translation is (240, 760).
                canvas.translate((width - window.width) / 2f, (height - window.height) / 2f)
            }
            window.draw(canvas)
            // Restoring removes the translation, so each window is drawn from the origin.
            canvas.restoreToCount(save)
        }
        file.absoluteFile.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The device a new kiosk is set up on: the app's permissions granted and a front camera for the
     * activation scanner (Robolectric's device has none), with what CameraX reads of it: 640x480
     * and 320x240 outputs in the three formats it uses (a preview fits the screen).
     */
    fun prepareDevice() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        // Lets the app request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        val outputs = StreamConfigurationMapBuilder.newBuilder().apply {
            // HAL formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE), YCbCr_420_888.
            for (format in listOf(0x21, 0x22, 0x23)) {
                addOutputSize(format, Size(640, 480))
                addOutputSize(format, Size(320, 240))
            }
        }.build()
        shadowOf(camera).apply {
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
        // Registers the characteristics under camera id "1" in the shadow CameraManager.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", camera)
    }

    /**
     * From the intro of a [prepareDevice]d new device: continues past the intro and permission
     * screens to Activate Device and sends [payload] through the debug broadcast, as
     * `adb shell am broadcast -a com.quavalia.remoteclocking.debug.ACTIVATE --es payload ...` would.
     */
    fun activateFromIntro(activity: Activity, payload: String) {
        // The intro screen and the permissions screen share the same continue button text.
        val continueText = activity.getString(ActivationR.string.activation_intro_continue_button)
        awaitText(activity.getString(ActivationR.string.activation_intro_welcome_heading))
        click(continueText)
        awaitText(activity.getString(ActivationR.string.activation_permissions_heading))
        // Navigation acts once the screen's entry is resumed, after its enter transition.
        run(1_000)
        click(continueText)
        run(1_000)
        activity.sendBroadcast(
            Intent("com.quavalia.remoteclocking.debug.ACTIVATE")
                .setPackage(activity.packageName)
                .putExtra("payload", payload),
        )
        // Gives the activation five seconds of app time to react before the caller inspects the
        // screen.
        run(5_000)
    }
}
