/*
 * Builds one sample dialog from stored composable lambdas. The confirm button, dismiss button and
 * text lambdas fill the slots of ModalDialog, and that dialog lambda becomes the content of a
 * Surface that fills the available size. Every click and dismiss handler is empty, so interacting
 * changes nothing.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Preview lambdas for [ModalDialog].
 */
internal object ComposableSingletonsModalDialogKt {

    val lambda577299100: @Composable () -> Unit = {
        DialogConfirmButton(onClick = {})
    }

    val lambda1022836411: @Composable () -> Unit = {
        DialogDismissButton(onClick = {})
    }

    val lambda1468373722: @Composable () -> Unit = {
        Text("Content")
    }

    /**
     * Passing the stored fields rather than new lambdas reuses the same instances each time this
     * lambda runs.
     */
    val lambda1952838964: @Composable () -> Unit = {
        ModalDialog(
            title = "Test Dialog",
            onDismissRequest = {},
            confirmButton = lambda577299100,
            dismissButton = lambda1022836411,
            content = lambda1468373722,
        )
    }

    val lambda1306755695: @Composable () -> Unit = {
        Surface(modifier = Modifier.fillMaxSize(), content = lambda1952838964)
    }
}
