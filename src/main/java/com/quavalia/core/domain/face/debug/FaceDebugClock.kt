package com.quavalia.core.domain.face.debug

/** Clock as it happened. */
data class FaceDebugClock(
    val employeeNumber: Int,
    val employeeId: String,
    val outcome: String,
    val recordId: Long?,
)
