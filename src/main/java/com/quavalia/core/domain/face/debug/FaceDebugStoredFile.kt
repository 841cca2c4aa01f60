package com.quavalia.core.domain.face.debug

/** Name, size and modification time of one stored file. */
data class FaceDebugStoredFile(
    val name: String,
    val bytes: Long,
    val modifiedMs: Long,
)
