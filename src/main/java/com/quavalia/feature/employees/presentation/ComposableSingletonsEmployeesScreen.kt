/*
 * Holds reusable composable lambdas for the employees screen: icons for card scan, face, search
 * and clear actions, a search placeholder, empty lazy-list item content, and preview bodies. Each
 * value is created once as a property of a single object, so every caller receives the same lambda
 * instance. The two surface previews wrap the two plain previews in a Surface.
 */
package com.quavalia.feature.employees.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quavalia.core.presentation.designsystem.Contactless
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.designsystem.Face
import com.quavalia.core.presentation.designsystem.Search

/**
 * Shared composable lambda instances used by the employees screen and its previews.
 */
internal object ComposableSingletonsEmployeesScreen {

    val cardScanIcon: @Composable () -> Unit = {
        Icon(imageVector = Contactless, contentDescription = stringResource(R.string.card_scan_content_description))
    }

    val faceIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Face,
            contentDescription = "Identify Face",
        )
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.search_placeholder))
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services do not
     * announce it.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Search, contentDescription = null)
    }

    val crossIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Cross,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * Emits nothing when used as lazy-list item content.
     */
    val emptyItem: @Composable LazyItemScope.() -> Unit = {}

    val emptyItemAfter: @Composable LazyItemScope.() -> Unit = {}

    /**
     * Previews the screen with default state, no employees and no photos; loadPhoto returns null
     * for every request.
     */
    val screenPreview: @Composable () -> Unit = {
        EmployeesScreen(
            onAction = {},
            onSearch = {},
            state = EmployeesScreenState(),
            loadPhoto = { null },
            employees = emptyList(),
            photos = emptyMap(),
        )
    }

    /**
     * Surface supplies a theme background and content color behind the preview.
     */
    val screenSurfacePreview: @Composable () -> Unit = {
        Surface(content = screenPreview)
    }

    /**
     * Differs from screenPreview only in canStartSync = true, to preview the sync-enabled state.
     */
    val altScreenPreview: @Composable () -> Unit = {
        EmployeesScreen(
            onAction = {},
            onSearch = {},
            state = EmployeesScreenState(canStartSync = true),
            loadPhoto = { null },
            employees = emptyList(),
            photos = emptyMap(),
        )
    }

    val altScreenSurfacePreview: @Composable () -> Unit = {
        Surface(content = altScreenPreview)
    }
}
