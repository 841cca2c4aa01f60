package com.quavalia.core.data

import android.nfc.tech.Ndef
import kotlinx.coroutines.CoroutineScope

/** Block that opens the connection to the tag's NDEF technology. */
internal fun extractTimeIdConnectBlock(ndef: Ndef): suspend CoroutineScope.() -> Unit = { ndef.connect() }
