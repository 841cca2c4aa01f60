/*
 * Holds the state for one registration run: its token, a mailbox, the running job and a
 * face-models reference that starts at null.
 */
package com.quavalia.core.data

import com.quavalia.core.data.face.BitmapMailbox
import com.quavalia.core.data.face.FaceModels

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

internal class RegistrationRun(
    val token: Long,
    val mailbox: BitmapMailbox = BitmapMailbox(),
) {
    /**
     * Marked volatile and held in an AtomicReference, so a value set on one thread can be seen on
     * other threads.
     */
    @Volatile var job: Job? = null
    val models: AtomicReference<FaceModels?> =
        AtomicReference(null)
}
