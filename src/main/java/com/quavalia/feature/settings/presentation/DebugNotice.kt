/*
 * Outcome notices for debug-file actions, reset through ClearDebugNotice.
 */
package com.quavalia.feature.settings.presentation

enum class DebugNotice {
    NoFiles,
    Deleted,
}
