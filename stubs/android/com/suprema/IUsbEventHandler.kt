/*
 * Stand-in for the Suprema BioMini SDK's com.suprema.IUsbEventHandler (the SDK is a vendor AAR
 * that no registry serves): the USB events a BioMiniFactory reports and the cause given when a
 * reader is deactivated.
 */
package com.suprema

interface IUsbEventHandler {
    /** What happened to a USB reader. */
    enum class DeviceChangeEvent {
        DEVICE_ATTACHED,
        DEVICE_DETACHED,
        DEVICE_PERMISSION_DENIED,
    }

    /** Why a reader's connection ended. */
    enum class DisconnectionCause {
        DEACTIVATED,
    }
}
