package com.quavalia.integration

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.quavalia.core.domain.StorageManagementService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import timber.log.Timber

/**
 * Android implementation for managing device storage.
 */
class AndroidStorageManagementServiceImpl(private val context: Context) : StorageManagementService {

    /**
     * Stays false until a mass storage device with granted permission is seen.
     */
    private var mHasExternalStorage = MutableStateFlow(false)
    override val hasExternalStorage: StateFlow<Boolean> = mHasExternalStorage.asStateFlow()

    private val mUsbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Reference to the last USB device for which permission was requested.
     */
    private var mLastUsbDevice: UsbDevice? = null

    /**
     * Broadcast receiver for handling USB permission and device attachment/detachment events.
     */
    private val mReceiver = object : BroadcastReceiver() {
        /**
         * Handles broadcast intents for USB permission and device events.
         *
         * @param context The context in which the receiver is running
         * @param intent The broadcast intent
         */
        override fun onReceive(
            context: Context,
            intent: Intent?
        ) {
            Timber.d("Received broadcast: $intent")
            intent?.let {
                when (it.action) {
                    PERMISSION_REQUEST_STORAGE -> {
                        // The field is read when the broadcast arrives, so it holds the most
                        // recently requested device.
                        handleStoragePermissionIntent(it, mLastUsbDevice)
                    }

                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> handleUsbDeviceAttachedIntent(it)
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> handleUsbDeviceDetachedIntent(it)
                }
            }
        }
    }

    /**
     * Initialize USB monitoring for external storage devices.
     */
    override fun initialize() {
        val filter = IntentFilter().apply {
            addAction(PERMISSION_REQUEST_STORAGE)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Timber.d("Registering receiver for TIRAMISU or later")
            // From Android 13 the receiver must declare its export state. Not exported, it still
            // gets the app's own PendingIntent broadcast.
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            Timber.d("Registering receiver for older versions")
            context.registerReceiver(mReceiver, filter)
        }

        // Runs after registration so that a permission result requested here reaches the receiver.
        enumerateExistingDevices()
    }

    /**
     * Retrieves the USB device from the given intent based on the Android SDK version.
     *
     * @param intent The intent containing the USB device.
     * @return The UsbDevice object if available, otherwise null.
     */
    private fun getDeviceFromIntent(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            // This overload is deprecated from Android 13 but is the only one on older versions.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    /**
     * Determines if the given USB device is an external storage device by checking its device class and interfaces.
     *
     * @param device The USB device to be checked.
     * @return True if the device is identified as an external storage device, otherwise false.
     */
    private fun isExternalStorageDevice(device: UsbDevice): Boolean {
        if (device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
            return true
        }

        // A device whose class is defined per interface reports no mass storage class at the
        // device level, so each interface is checked too.
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true
            }
        }
        return false
    }

    /**
     * Handles the intent for an attached USB device.
     *
     * This method is triggered when a USB device is attached. It extracts the USB device from the provided intent,
     * checks if it is an external storage device, and if so, verifies storage permission for the device.
     *
     * @param intent The intent containing information about the attached USB device.
     */
    private fun handleUsbDeviceAttachedIntent(intent: Intent) {
        Timber.d("USB device attached")
        val device = getDeviceFromIntent(intent)
        // A missing device extra or a non-storage device leaves the state unchanged.
        if (device != null && isExternalStorageDevice(device)) {
            checkStoragePermission(device)
        }
    }

    /**
     * Handles the detachment of a USB device.
     *
     * This method is triggered when a USB device is detached. It extracts the USB device from the provided intent,
     * and if it is identified as an external storage device, sets the [hasExternalStorage] state to false.
     *
     * @param intent The intent containing information about the detached USB device.
     */
    private fun handleUsbDeviceDetachedIntent(intent: Intent) {
        Timber.d("USB device detached")
        val device = getDeviceFromIntent(intent)
        if (device != null && isExternalStorageDevice(device)) {
            // Detaching any mass storage device clears the flag, even if another one is still
            // attached.
            mHasExternalStorage.value = false
        }
    }

    /**
     * Handles the storage permission intent from the BroadcastReceiver.
     * Updates the state of hasExternalStorage based on the permission result.
     *
     * @param intent The intent received from the BroadcastReceiver containing permission details.
     * @param device The device the permission was requested for.
     */
    private fun handleStoragePermissionIntent(
        intent: Intent,
        device: UsbDevice? = mLastUsbDevice,
    ) {
        // A missing extra counts as a denial.
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        if (granted) {
            Timber.d("Storage permission granted for device: $device")
            // A grant with no remembered device leaves the state false.
            mHasExternalStorage.value = device != null
        } else {
            Timber.d("Storage permission denied for device: $device")
            mHasExternalStorage.value = false
        }
    }

    /**
     * Iterates over the currently connected USB devices to check if any are external storage devices.
     * When an external storage device is found, it checks for storage permission and stops iterating.
     * This method is called during initialization to ensure already-connected devices are accounted for.
     */
    private fun enumerateExistingDevices() {
        mUsbManager.deviceList.values.forEach { device ->
            if (isExternalStorageDevice(device)) {
                checkStoragePermission(device)
                // This returns from enumerateExistingDevices, not just the lambda, so only the
                // first storage device found gets checked.
                return
            }
        }
    }

    /**
     * Checks if the app has permission to access the given USB device.
     * If permission is already granted, updates the hasExternalStorage state.
     * If not, requests permission from the user.
     *
     * @param device The USB device to check permissions for.
     */
    private fun checkStoragePermission(device: UsbDevice) {
        if (mUsbManager.hasPermission(device)) {
            Timber.d("Storage permission already granted for device: $device")
            mHasExternalStorage.value = true
        } else {
            Timber.d("Requesting storage permission for device: $device")
            // Request code 0 and the same action make every request share one PendingIntent, which
            // FLAG_UPDATE_CURRENT reuses. It is mutable, so the system can add
            // EXTRA_PERMISSION_GRANTED, and explicit, as Android 14 requires of a mutable one.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(PERMISSION_REQUEST_STORAGE).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            // The permission broadcast is matched back to its device through this field, so it is
            // set before the request is sent. Only one device is tracked, and a newer request
            // replaces the older one.
            mLastUsbDevice = device
            mUsbManager.requestPermission(device, pendingIntent)
        }
    }

    companion object {
        /**
         * Custom intent action for requesting USB storage permissions.
         */
        const val PERMISSION_REQUEST_STORAGE = "com.quavalia.PERMISSION_REQUEST_STORAGE"
    }
}
