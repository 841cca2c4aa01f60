/*
 * Tracks whether a USB mass-storage device is attached and usable, publishing the answer through
 * hasExternalStorage. initialize() must run first: it registers a receiver for attach, detach and
 * the app's own permission-result action, then scans devices already connected. Both attach events
 * and the startup scan go through checkStoragePermission. It either sets the flow to true at once,
 * or asks UsbManager for permission and remembers the device in mLastUsbDevice, which the later
 * permission broadcast reads to set the flow. Detaching any mass-storage device sets the flow to
 * false.
 */
package com.quavalia.core.storage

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
 * Android-specific implementation of the [StorageManagementService].
 *
 * It uses [UsbManager] to detect USB devices and [kotlinx.coroutines.flow.StateFlow] to broadcast the external storage status.
 *
 * @property context The application context.
 */
class AndroidStorageManagementServiceImpl(private val context: Context) : StorageManagementService {

  companion object {
    /**
     * The permission PendingIntent and the receiver filter both use this action, so they must
     * match for the permission result to arrive.
     */
    const val PERMISSION_REQUEST_STORAGE = "com.quavalia.PERMISSION_REQUEST_STORAGE"
  }

  private var mHasExternalStorage: MutableStateFlow<Boolean> = MutableStateFlow(false)
  override val hasExternalStorage: StateFlow<Boolean> = mHasExternalStorage.asStateFlow()

  /**
   * Device awaiting a permission answer, written just before requestPermission and read when the
   * permission broadcast returns; a second request overwrites it.
   */
  private var mLastUsbDevice: UsbDevice? = null

  private val mUsbManager: UsbManager =
    context.getSystemService(Context.USB_SERVICE) as UsbManager

  /**
   * From API 33 the typed getParcelableExtra overload is used; older releases use the deprecated
   * untyped one, hence the suppression.
   */
  @Suppress("DEPRECATION")
  private fun getDeviceFromIntent(intent: Intent): UsbDevice? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return intent.getParcelableExtra(
        UsbManager.EXTRA_DEVICE,
        UsbDevice::class.java
      )
    else
      return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
  }

  /**
   * A device counts as storage when its device class or any one of its interfaces is mass storage;
   * for example, a composite device with class 0 but a mass-storage interface at index 1 returns
   * true.
   */
  private fun isExternalStorageDevice(device: UsbDevice): Boolean {
    // Check if the device class is MASS_STORAGE
    if (device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
      return true
    }

    // Check if any of the interfaces is MASS_STORAGE
    for (i in 0 until device.interfaceCount) {
      if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
        return true
      }
    }

    return false
  }

  private fun handleUsbDeviceAttachedIntent(intent: Intent) {
    Timber.d("USB device attached")
    val device = getDeviceFromIntent(intent)
    device?.let {
      if (isExternalStorageDevice(it)) {
        checkStoragePermission(it)
      }
    }
  }

  private fun handleUsbDeviceDetachedIntent(intent: Intent) {
    Timber.d("USB device detached")
    val device = getDeviceFromIntent(intent)
    device?.let {
      if (isExternalStorageDevice(it)) {
        mHasExternalStorage.value = false
      }
    }
  }

  /**
   * The result is true only when the broadcast reports a grant, a device is known and UsbManager
   * also confirms the permission; a missing extra counts as denied.
   */
  private fun handleStoragePermissionIntent(intent: Intent, device: UsbDevice? = mLastUsbDevice) {
    val permissionGranted =
      intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) &&
        device != null &&
        mUsbManager.hasPermission(device)
    if (permissionGranted) {
      Timber.d("Storage permission granted for device: $device")
      // Storage permissions granted; handle accordingly
      mHasExternalStorage.value = device != null
    } else {
      Timber.d("Storage permission denied for device: $device")
      // Storage permission denied; handle accordingly
      mHasExternalStorage.value = false
    }
  }

  private val mReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("Received broadcast: $intent")
        intent?.let {
          when (it.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
              handleUsbDeviceAttachedIntent(it)
            }

            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
              handleUsbDeviceDetachedIntent(it)
            }

            PERMISSION_REQUEST_STORAGE -> {
              handleStoragePermissionIntent(it, mLastUsbDevice)
            }
          }
        }
      }
    }

  override fun initialize() {
    // Register for USB device attached and detached broadcasts
    val intentFilter = IntentFilter()
    intentFilter.addAction(PERMISSION_REQUEST_STORAGE)
    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Timber.d("Registering receiver for TIRAMISU or later")
      // API 33 and later require runtime receivers to state an export flag, and this one is
      // registered as not exported.
      context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      Timber.d("Registering receiver for older versions")
      context.registerReceiver(mReceiver, intentFilter)
    }

    // Check if any external storage devices are already connected
    enumerateExistingDevices()
  }

  private fun enumerateExistingDevices() {
    // Check if any external storage devices are already connected
    for (device in mUsbManager.deviceList.values) {
      // The loop stops at the first storage device, so startup makes at most one permission
      // request.
      if (isExternalStorageDevice(device)) {
        checkStoragePermission(device)
        break
      }
    }
  }

  private fun checkStoragePermission(device: UsbDevice) {
    if (mUsbManager.hasPermission(device)) {
      Timber.d("Storage permission already granted for device: $device")
      // Storage permissions granted; handle accordingly
      mHasExternalStorage.value = true
    } else {
      Timber.d("Requesting storage permission for device: $device")
      // setPackage makes the broadcast explicit to this app, so the not-exported receiver still
      // gets it.
      val permissionIntent = Intent(PERMISSION_REQUEST_STORAGE).setPackage(context.packageName)
      // FLAG_MUTABLE lets UsbManager add the device and grant extras to the intent before sending
      // it back.
      val pendingIntent =
        PendingIntent.getBroadcast(
          context,
          0,
          permissionIntent,
          PendingIntent.FLAG_MUTABLE,
        )
      mLastUsbDevice = device
      mUsbManager.requestPermission(device, pendingIntent)
    }
  }
}
