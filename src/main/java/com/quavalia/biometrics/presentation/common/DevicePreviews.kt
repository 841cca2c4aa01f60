package com.quavalia.biometrics.presentation.common

import androidx.compose.ui.tooling.preview.Preview

/**
 * Previews a composable at the two screen sizes the app's other previews use.
 */
@Preview(device = "spec:width=1080px,height=2340px,dpi=440")
@Preview(device = "spec:width=2160px,height=2340px,dpi=440")
annotation class DevicePreviews
