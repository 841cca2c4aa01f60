package com.quavalia.core.data.face

import android.graphics.Bitmap
import android.os.SystemClock
import com.quavalia.core.domain.face.BoxPresence
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext
import timber.log.Timber

class FaceClipSession(
    private val mailbox: BitmapMailbox,
) {
    private val accepting = AtomicBoolean(true)

    private var previous: FaceMeasurement? = null

    private var settled = false

    /** Consecutive single-face looks. */
    private var lookFrames = 0

    /** Summed measure() time in nanoseconds across those looks. */
    private var lookMeasureNs = 0L

    private suspend fun loop(models: FaceModels) {
        publishDebugFacts()
        // The frame currently held: polled from the mailbox but not yet
        // measured. It is recycled when replaced or when the loop ends.
        var held: Bitmap? = null
        var nextMeasureAt = 0L

        try {
            while (coroutineContext.isActive && accepting.get()) {
                // Keep only the newest frame; the older one is recycled here.
                val fresh = mailbox.poll()
                if (fresh != null) {
                    held?.let { if (!it.isRecycled) it.recycle() }
                    held = fresh
                }
                val bitmap = held
                if (bitmap == null) {
                    delay(20L)
                    continue
                }

                // Wait until the next measurement is due; the schedule is derived
                // from the previous measurement's presence.
                val waitMs = millisUntilNextMeasure(nextMeasureAt, SystemClock.elapsedRealtime())
                if (waitMs > 0) {
                    // After the wait the loop polls again, so a newer frame can replace this one
                    // before it is measured.
                    delay(waitMs) // frame stays held
                    continue
                }
                // Clearing held before measuring means neither the outer catch nor the exit
                // cleanup can recycle a frame that handle() now owns or that the inner catch
                // already recycled.
                held = null

                // The frame is no longer held: it is recycled here on failure,
                // otherwise passed on to handle().
                val measuredAt = SystemClock.elapsedRealtime()
                val measureStarted = System.nanoTime()
                val measurement =
                    try {
                        models.measure(bitmap, previous, false)
                    } catch (cause: CancellationException) {
                        // Recycle the frame and let the cancellation propagate.
                        if (!bitmap.isRecycled) bitmap.recycle()
                        throw cause
                    } catch (t: Exception) {
                        // Log, stop accepting frames and report the failure.
                        if (!bitmap.isRecycled) bitmap.recycle()
                        Timber.e(t, "Face measure failed")
                        accepting.set(false)
                        emitFailed()
                        break
                    }

                // Only the measure() time counts toward lookMeasureNs.
                val measureNs = System.nanoTime() - measureStarted
                if (measurement.presence == BoxPresence.One) {
                    lookFrames++
                    lookMeasureNs += measureNs
                } else {
                    // Any non-single verdict resets the counters.
                    lookFrames = 0
                    lookMeasureNs = 0L
                }
                // Runs before settled is cleared, so handle() sees the settled state from before
                // this frame.
                val doStop = handle(models, bitmap, measurement)
                if (measurement.presence != BoxPresence.One) {
                    // Not a single face: no longer settled.
                    settled = false
                }
                nextMeasureAt = nextMeasureAtMs(measuredAt, measurement.presence, !settled)
                if (doStop) break
            }
        } catch (t: Throwable) {
            // Reached on cancellation during poll() or a delay. At that point held is either null
            // or a frame that was never measured, so recycling it here cannot double-recycle.
            held?.let { if (!it.isRecycled) it.recycle() }
            throw t
        }
        // Recycle a frame still held at exit.
        held?.let { if (!it.isRecycled) it.recycle() }
    }

}
