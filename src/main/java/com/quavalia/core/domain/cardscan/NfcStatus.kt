package com.quavalia.core.domain.cardscan

/**
 * Platform-agnostic view of the device's NFC radio state.
 */
enum class NfcStatus { Available, TurnedOff, NotAvailable }
