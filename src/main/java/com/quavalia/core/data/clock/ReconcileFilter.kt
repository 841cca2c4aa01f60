package com.quavalia.core.data.clock

/**
 * Reconcile filter returned by [ClockReconcileRequest]: the Base64 bloom [filter] and the
 * [heldHash] sent alongside it (empty for RC).
 */
internal data class ReconcileFilter(
    val filter: String,
    val heldHash: String,
)
