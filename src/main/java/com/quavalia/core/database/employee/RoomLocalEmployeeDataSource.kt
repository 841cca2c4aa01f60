package com.quavalia.core.database.employee

import com.quavalia.core.domain.employee.Employee

/**
 * Chooses the timeId to store for [incoming]. The stored [existingTimeId] is kept only
 * when the incoming timeId merely echoes the employee id and the stored value differs
 * from that id; otherwise the incoming timeId wins.
 */
internal fun retainedEmployeeTimeId(existingTimeId: String?, incoming: Employee): String = when {
    // Example: stored "A7", incoming id and timeId both "E1" keeps "A7"; an incoming timeId "B2"
    // replaces it.
    existingTimeId.isNullOrEmpty() -> incoming.timeId
    incoming.timeId != incoming.id -> incoming.timeId
    existingTimeId == incoming.id -> incoming.timeId
    else -> existingTimeId
}
