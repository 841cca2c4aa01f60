package com.quavalia.core.data.clocking.nfc

/**
 * Route one detected NFC tag. The scan-mode flag is evaluated at
 * detection time: [onScan] runs in scan mode, [onClock] otherwise.
 */
internal inline fun routeTag(
    isScanMode: () -> Boolean,
    onScan: () -> Unit,
    onClock: () -> Unit,
) {
    // The flag is read once per tag, and exactly one branch runs.
    if (isScanMode()) onScan() else onClock()
}
