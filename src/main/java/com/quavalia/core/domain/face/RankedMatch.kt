package com.quavalia.core.domain.face

/**
 * Recogniser-neutral match value: an employee id and its similarity score.
 */
internal data class RankedMatch(val employeeId: String, val score: Double)
