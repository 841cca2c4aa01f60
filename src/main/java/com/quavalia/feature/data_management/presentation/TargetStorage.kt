/*
 * Two-case choice between the device's internal storage and external storage.
 */
package com.quavalia.feature.data_management.presentation

sealed interface TargetStorage {
    data object InternalStorage : TargetStorage
    data object ExternalStorage : TargetStorage
}
