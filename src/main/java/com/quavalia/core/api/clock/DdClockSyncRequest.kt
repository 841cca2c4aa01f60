/*
 * Carries an employee id, a from/to range, a filter and a held hash as a serializable request.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class DdClockSyncRequest(
    val employeePublicId: String,
    val from: Long,
    val to: Long,
    val filter: String,
    val heldHash: String,
)
