package com.quavalia.core.data.face

import com.quavalia.core.domain.face.FaceTemplatePack

/**
 * Every stored face as stored.
 *
 * @property packs template packs keyed by employee id.
 * @property avatars avatar bytes keyed by employee id; an absent key means no avatar stored.
 */
internal class StoredFaces(
    val packs: Map<String, FaceTemplatePack>,
    val avatars: Map<String, ByteArray>,
)
