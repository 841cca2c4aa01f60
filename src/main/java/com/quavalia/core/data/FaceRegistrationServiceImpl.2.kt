package com.quavalia.core.data

import android.content.Context
import android.graphics.Bitmap
import com.quavalia.core.data.face.FaceModelPool
import com.quavalia.core.data.face.FaceModels
import com.quavalia.core.data.face.KeptFace
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.settings.DeviceToggleStore
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class FaceRegistrationServiceImpl(
    context: Context,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val deviceToggles: DeviceToggleStore
) : FaceRegistrationService {

    private var employee: Employee? = null
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val states = Channel<FaceRegistrationServiceState>(Channel.BUFFERED)
    private val accepting = AtomicBoolean(false)
    private val sessionGate = Any()
    private val nextToken = AtomicLong(0L)
    private val active = AtomicReference<RegistrationRun?>(null)
    private val runs = ConcurrentHashMap<Long, RegistrationRun>()

    init {
        // The constructor cannot suspend, so the initial state is sent from the scope.
        scope.launch { states.send(FaceRegistrationServiceState.NotRegistering) }
    }

    override val state: ReceiveChannel<FaceRegistrationServiceState> = states

    /**
     * Starts a new registration run; any previous run is retired outside the gate.
     */
    override fun begin(employee: Employee) {
        // Tokens come from a counter that only increases, so each run has a unique key in runs and
        // a late removal cannot unregister a newer run.
        val run = RegistrationRun(nextToken.incrementAndGet())
        val previous = synchronized(sessionGate) {
            val displaced = active.getAndSet(run)
            runs[run.token] = run
            this.employee = employee
            accepting.set(true)
            // The job is assigned while the gate is held, so anyone taking the gate after begin
            // sees run.job already set.
            run.job = scope.launch { runRegistration(run, employee) }
            displaced
        }
        previous?.let(::retire)
    }

    /**
     * Hands the frame to the active run's mailbox under the gate so cancellation
     * cannot race in between; frames that are not delivered are recycled.
     */
    override fun offerFrame(bitmap: Any) {
        // Anything that is not a Bitmap is ignored rather than recycled.
        val frame = bitmap as? Bitmap ?: return
        if (frame.isRecycled) return
        val delivered = synchronized(sessionGate) {
            val run = active.get()
            if (accepting.get() && run != null) {
                run.mailbox.offer(frame)
                true
            } else {
                false
            }
        }
        if (!delivered) frame.recycle()
    }

    override suspend fun cancelRegistration() {
        val (current, open) = synchronized(sessionGate) {
            accepting.set(false)
            val displaced = active.getAndSet(null)
            employee = null
            displaced to runs.values.toList()
        }
        current?.let(::retire)
        // Runs that finished have already removed themselves, so this covers runs still winding
        // down, including ones displaced by begin. Skipping current avoids retiring it twice.
        open.forEach { run -> if (run !== current) retire(run) }
        states.send(FaceRegistrationServiceState.NotRegistering)
    }

    private suspend fun runRegistration(run: RegistrationRun, employee: Employee) {
        val models = try {
            FaceModelPool.acquire(appContext)
        } catch (cancellation: CancellationException) {
            // The two-argument remove drops the entry only while it still maps to this run.
            runs.remove(run.token, run)
            throw cancellation
        } catch (thrown: Exception) {
            Timber.e(thrown, "Face models unavailable")
            publishFailure(run, FaceRegistrationCaptureFailureReason.GeneralFailure)
            runs.remove(run.token, run)
            return
        }
        run.models.set(models)
        // Acquiring models can suspend, and the run may be cancelled or displaced by then.
        // compareAndSet clears the slot only if it still holds these models.
        if (!coroutineContext.isActive || active.get() !== run) {
            run.models.compareAndSet(models, null)
            runs.remove(run.token, run)
            return
        }

        val kept = mutableListOf<KeptFace>()
        try {
            val collected = collectScript(models, employee, kept, run)
            // Collection suspends, so the run is checked against active again before processing
            // and again before saving.
            if (collected != null && active.get() === run) {
                publishIfCurrent(run, FaceRegistrationServiceState.ProcessingRegistration)
                if (active.get() === run) save(models, employee, kept, run)
            }
        } finally {
            try {
                kept.forEach { captured ->
                    if (!captured.bitmap.isRecycled) captured.bitmap.recycle()
                }
                kept.clear()
                if (active.get() === run) run.mailbox.drain()
            } finally {
                run.models.compareAndSet(models, null)
                runs.remove(run.token, run)
            }
        }
    }
}
