package com.quavalia.core.domain.face.debug

/**
 * File names to delete and renames to apply in a directory.
 */
data class FaceDebugDirectoryAction(
    val deleteNames: Set<String>,
    val renames: Map<String, String>,
)
