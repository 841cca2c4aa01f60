package com.quavalia.core.data.face

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps reference-face embeddings in memory so the same JPEG is not embedded
 * twice. The key is the JPEG's length and content hash code.
 */
internal object ReferenceFaceCache {

    private data class CacheKey(val size: Int, val hash: Int)

    private val values = ConcurrentHashMap<CacheKey, FloatArray>()

    fun embed(jpeg: ByteArray, models: FaceModels): FloatArray? {
        val key = CacheKey(jpeg.size, jpeg.contentHashCode())
        values[key]?.let { return it }
        /**
         * A failed embedding is not cached, so the next call tries again.
         */
        val computed = models.embedReferenceJpeg(jpeg) ?: return null
        /**
         * putIfAbsent keeps the first value when two threads race, so callers share one array.
         */
        values.putIfAbsent(key, computed)
        return values[key]
    }
}
