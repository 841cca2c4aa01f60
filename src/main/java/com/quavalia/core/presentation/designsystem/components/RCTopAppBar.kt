/*
 * Provides a top bar for screens with a back arrow, a large title and optional actions. It adds
 * only the styling and the back icon, passing navigation and actions straight through.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.ArrowBack
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

/**
 * The top bar of [RCScaffold]: a back arrow that calls [onNavigateBack], the [title] and the
 * caller's [actions] at the end.
 */
@Composable
fun RCTopAppBar(
    title: String,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier goes to the TopAppBar itself, and the actions run in its trailing row
    // scope.
    TopAppBar(
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        modifier = modifier,
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                // The icon's contentDescription is a fixed English literal, not a string resource,
                // so it does not follow the app's locale.
                Icon(
                    imageVector = ArrowBack,
                    contentDescription = "Back",
                )
            }
        },
        actions = actions,
    )
}

@Preview
@Composable
private fun RCTopAppBarPreview() {
    RemoteClockingTheme {
        RCTopAppBar(
            title = "Title",
            onNavigateBack = { },
        )
    }
}
