/*
 * Stand-in for the Suprema BioMini SDK's com.suprema.BioMiniFactory (the SDK is a vendor AAR that
 * no registry serves). A plain device stand-in: by default no reader is attached. A run attaches
 * one by setting [BioMiniFactory.capturedTemplate]; each factory then reports the USB devices the
 * UsbManager lists as attached readers (after its construction, on the main looper), and the
 * reader captures that template.
 */
package com.suprema

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.suprema.devices.BioMiniSlim2

abstract class BioMiniFactory(context: Context) {

    private val readers = mutableMapOf<UsbDevice, BioMiniSlim2>()

    init {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
        Handler(Looper.getMainLooper()).post {
            if (capturedTemplate == null) return@post
            usbManager?.deviceList?.values?.forEach { device ->
                onDeviceChange(IUsbEventHandler.DeviceChangeEvent.DEVICE_ATTACHED, device)
            }
        }
    }

    abstract fun onDeviceChange(event: IUsbEventHandler.DeviceChangeEvent?, dev: Any?)

    /** The reader on [device], or null when no reader is attached. */
    fun getDevice(device: UsbDevice): IBioMiniDevice? {
        if (capturedTemplate == null) return null
        return readers.getOrPut(device) { BioMiniSlim2() }
    }

    companion object {
        /** The template an attached reader captures; null (the default): no reader is attached. */
        @JvmStatic
        @Volatile
        var capturedTemplate: ByteArray? = null
    }
}
