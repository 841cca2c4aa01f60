/*
 * Renders a centred two-line clock, the time over a spelled-out date, from one remembered
 * LocalDateTime. A loop scoped to the composition replaces that value on each second boundary, and
 * both texts recompose together whenever it changes.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Live date and clock for the top bar. The time is read again at the start of every second, so
 * the display never lags the device clock by more than a second.
 */
@Composable
fun DateTimeDisplay() {
    var now by remember { mutableStateOf(LocalDateTime.now()) }

    // Keyed on Unit, the loop starts once when the display enters composition and is cancelled
    // when it leaves, so each display has only one ticker.
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps only until the next whole second of the system clock. At 10:15:07.250 the
            // remainder is 250, so it waits 750 ms, and slow passes through the loop don't add up
            // to drift.
            delay(1000L - System.currentTimeMillis() % 1000L)
            now = LocalDateTime.now()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = now.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
            style = MaterialTheme.typography.displayMedium,
        )
        Text(
            text = now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy")),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
