/*
 * Identifies which part of a sync is running, either device-wide or for one employee number;
 * ActiveSyncStatus wraps one while synchronizing or reporting an error.
 */
package com.quavalia.feature.sync.domain

/**
 * Synchronization item types representing different sync operations.
 */
sealed interface SynchronizationItem {
    data object EmployeeInformation : SynchronizationItem
    data object DeviceConfiguration : SynchronizationItem
    /**
     * Data class equality makes two items with the same employee number compare equal.
     */
    data class LocalClockData(val employeeNumber: Int) : SynchronizationItem
    data class RemoteClockData(val employeeNumber: Int) : SynchronizationItem
    data class BiometricTemplates(val employeeNumber: Int) : SynchronizationItem
}
