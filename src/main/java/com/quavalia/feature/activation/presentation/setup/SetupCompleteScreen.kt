/*
 * Shows a full-screen surface with a centered "Setup complete!" message; it takes no parameters
 * and holds no state.
 */
package com.quavalia.feature.activation.presentation.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun SetupCompleteScreen() {
    Surface(modifier = Modifier.fillMaxSize()) {
        // fillMaxSize with both center settings puts the text in the middle of the screen.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("Setup complete!")
        }
    }
}
