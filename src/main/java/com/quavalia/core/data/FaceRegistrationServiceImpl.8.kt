package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

internal class FaceRegistrationServiceImpl(
    private val matcher: FaceMatchingRestService,
) : FaceRegistrationService {

    // Rendezvous: publishSuccess() clears `accepting` before sending Success, and the
    // send only completes once a collector takes it.
    private val states = Channel<FaceRegistrationServiceState>(Channel.RENDEZVOUS)
    /**
     * With receiveAsFlow, each state reaches only one collector.
     */
    override val state: Flow<FaceRegistrationServiceState> = states.receiveAsFlow()

    private data class Models(
        val embedder: InsightFaceEmbedder,
        val syncEngine: SyncEngine,
        val pipeline: MediaPipePipeline,
    )

    /**
     * Everything one in-flight registration needs.
     */
    private class RegistrationRun(
        val mailbox: Mailbox,
        val models: AtomicReference<Models?>,
    ) {
        /**
         * The coroutine driving this run; retire() cancels it.
         */
        var job: Job? = null
    }

    private val accepting = AtomicBoolean(false)

    /**
     * Guards publishSuccess()'s check-then-set on [active].
     */
    private val sessionGate = Any()
    private val active = AtomicReference<RegistrationRun?>(null)

    private suspend fun publishSuccess(run: RegistrationRun, templateId: Long) {
        val publish = synchronized(sessionGate) {
            // Identity check: only the current run may publish, so a replaced or retired run sends
            // nothing.
            if (active.get() !== run) {
                false
            } else {
                // Cleared under the gate, before Success is sent.
                accepting.set(false)
                true
            }
        }
        // The send stays outside the gate because it suspends until a collector takes it, and a
        // suspension point can't sit inside a synchronized block.
        if (publish && active.get() === run) {
            states.send(FaceRegistrationServiceState.Success(templateId))
        }
    }

    /**
     * Cleans up a run: cancels its job, clears its models and drains its mailbox.
     */
    private fun retire(run: RegistrationRun) {
        // Cancellation is cooperative, so the job may still run briefly and see null models.
        run.job?.cancel()
        run.models.set(null)
        run.mailbox.drain()
    }
}
