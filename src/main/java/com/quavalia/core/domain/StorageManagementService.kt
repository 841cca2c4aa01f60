/*
 * Publishes external-storage availability as a StateFlow and declares an initialize step.
 */
package com.quavalia.core.domain

import kotlinx.coroutines.flow.StateFlow

interface StorageManagementService {
    val hasExternalStorage: StateFlow<Boolean>

    fun initialize()
}
