/*
 * User intents that the sync view model dispatches in an exhaustive when.
 */
package com.quavalia.feature.sync.presentation

sealed interface ActiveSyncAction {
    data object TriggerManualSync : ActiveSyncAction
    data object DismissSyncStatusDialog : ActiveSyncAction
}
