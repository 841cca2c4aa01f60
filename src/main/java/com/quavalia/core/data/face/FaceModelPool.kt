package com.quavalia.core.data.face

import android.content.Context

/**
 * Process-wide pool of [FaceModels], shared so the models are not re-loaded.
 */
object FaceModelPool {

    private val lock = Any()
    private var models: FaceModels? = null

    /** Loads the models now so the first scan does not have to. */
    fun warm(context: Context) {
        acquire(context)
    }

    /** Returns the shared models, loading them on first use or after they were closed. */
    fun acquire(context: Context): FaceModels = synchronized(lock) {
        // A closed instance is replaced, never returned; the lock stops two first callers from
        // loading two sets.
        models?.takeUnless(FaceModels::isClosed)
            ?: FaceModels(context.applicationContext).also { models = it }
    }
}
