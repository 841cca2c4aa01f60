/*
 * Exposes the app's icon set as top-level ImageVector properties, so screens can write an icon
 * name instead of a resource id. Most properties load a vector drawable from this package's own R
 * class through ImageVector.vectorResource. That call reads the current Context resources and
 * theme, which is why each getter is @Composable and can only be read during composition. The last
 * four properties return vectors from the Material icons library instead. Because every property
 * is a getter and not a stored val, nothing is loaded until a composable reads it.
 */
package com.quavalia.core.presentation.designsystem

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

/**
 * Each drawable-backed entry follows the same pattern: a custom getter that runs vectorResource on
 * every read, with the resource-level caching left to Compose. To add an icon, put the drawable in
 * this module's res/drawable and copy this shape; R needs no import because it lives in this same
 * package.
 */
val ChevronRight: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.chevron_right)

val NoCamera: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.no_camera)

/**
 * Loads the app's own flip_camera drawable, which is not the same image as FlipVertical near the
 * end of the file, which comes from the Material library.
 */
val FlipCamera: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.flip_camera)

val Sync: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.sync)

val SyncProblem: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.sync_problem)

val Settings: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.settings)

val TimeAttendance: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.attendance)

val Piecework: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.piecework)

val Weighing: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.weighing)

val JobCosting: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.job_costing)

/**
 * ClockIn, ClockOut and ClockMark are three separate drawables that share the clock_direction_
 * prefix, so keep the suffixes in step if one is renamed.
 */
val ClockIn: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.clock_direction_in)

val ClockOut: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.clock_direction_out)

val ClockMark: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.clock_direction_mark)

val ArrowBack: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.arrow_back)

val SettingsToggle: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.settings_toggle)

val History: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.history)

val Database: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.database)

val Info: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.info)

val Check: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.check)

val Backspace: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.backspace)

val Phone: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.phone)

val Refresh: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.refresh)

/**
 * Wifi is just one drawable; there are no connected or disabled variants here as there are for
 * Bluetooth below.
 */
val Wifi: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.wifi)

val AppInfo: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.app_info)

val Delete: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.delete)

val ImportFile: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.import_file)

val ExportFile: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.export_file)

val Share: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.share)

/**
 * Five Bluetooth icons follow, each a separate drawable: settings, plain, connected, disabled and
 * searching.
 */
val BluetoothSettings: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.bluetooth_settings)

val Bluetooth: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.bluetooth)

val BluetoothConnected: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.bluetooth_connected)

val BluetoothDisabled: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.bluetooth_disabled)

val BluetoothSearching: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.bluetooth_searching)

val DeveloperMode: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.developer_mode)

/**
 * The property name and the drawable name differ here: LookupList loads R.drawable.list.
 */
val LookupList: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.list)

val SoftwareUpdate: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.software_update)

val Enforcement: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.enforcement)

val Cross: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.cross)

val Pending: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.pending)

val Filter: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.filter)

val SelectAll: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.select_all)

val DeselectAll: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.deselect_all)

val Usb: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.usb)

val Face: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.face)

val Contactless: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.contactless)

/**
 * FaceV2 loads its own drawable, face_v2; Face above is kept as a separate icon, so changing one
 * leaves the other alone.
 */
val FaceV2: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.face_v2)

/**
 * Loads the app's own person drawable; Employee below returns the Material Person vector instead,
 * so the two can look different.
 */
val Person: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.person)

val Warning: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.warning)

val Add: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.add)

val Search: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.search)

val RightIndicator: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.right_indicator)

val LeftIndicator: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.left_indicator)

/**
 * The property name and the drawable name differ here: HorizontalDots loads dots_horz.
 */
val HorizontalDots: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.dots_horz)

val Lock: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.lock)

val Unlock: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.unlock)

val EmployeeBadge: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.employee_badge)

/**
 * FlashOn and FlashOff are separate drawables, not one image with a tint.
 */
val FlashOn: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.flash_on)

val FlashOff: ImageVector
    @Composable get() =
        ImageVector.vectorResource(R.drawable.flash_off)

/**
 * The four icons below have no drawable of their own: they come from the Material icons library.
 */
val Edit: ImageVector
    @Composable get() = Icons.Default.Edit

val Employee: ImageVector
    /**
     * Returns the Material Person icon, not the person drawable used by the Person property.
     */
    @Composable get() = Icons.Default.Person

val Fingerprint: ImageVector
    /**
     * This works only because of the filled.Fingerprint import; dropping that import breaks this
     * line.
     */
    @Composable get() = Icons.Default.Fingerprint

val FlipVertical: ImageVector
    /**
     * Returns the Material Flip icon, which has nothing to do with the flip_camera drawable behind
     * FlipCamera.
     */
    @Composable get() = Icons.Default.Flip
