/*
 * Returns the packs in the same iteration order; a pack without a descriptor gets one embedded
 * from its avatar through the in-memory cache, and a missing avatar, failed embedding or empty
 * result keeps that pack unchanged.
 */
package com.quavalia.core.data.face

import com.quavalia.core.domain.face.FaceTemplatePack

import timber.log.Timber

/**
 * The faces a check-in may be matched against: the stored descriptor, or one
 * computed from the avatar for rows without one.
 */
internal fun packsWithReferenceFaces(
    packs: Map<String, FaceTemplatePack>,
    avatars: Map<String, ByteArray>,
    models: FaceModels,
): Map<String, FaceTemplatePack> {
    // An empty map is handed back as is, without copying.
    if (packs.isEmpty()) return packs
    val out = LinkedHashMap<String, FaceTemplatePack>(packs.size)
    for ((id, pack) in packs) {
        val descriptor = pack.faceDescriptor
        if (descriptor != null && descriptor.isNotEmpty()) {
            out[id] = pack
            continue
        }

        val avatar = avatars[id]
        val face =
            if (avatar != null && avatar.isNotEmpty()) {
                // An exception here is logged and skips only this avatar, so the loop goes on.
                try {
                    ReferenceFaceCache.embed(avatar, models)
                } catch (error: Exception) {
                    Timber.w(error, "Reference face was not embedded")
                    null
                }
            } else null
        out[id] = if (face != null && face.isNotEmpty()) pack.copy(faceDescriptor = face) else pack
    }
    return out
}
