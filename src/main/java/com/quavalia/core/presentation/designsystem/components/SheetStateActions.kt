/*
 * Private suspend wrappers that show or hide a Material 3 sheet, each suspending until
 * SheetState's own show or hide returns.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun SheetState.showSheet() {
        show()
    }

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun SheetState.hideSheet() {
        hide()
    }
