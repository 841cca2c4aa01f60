package com.quavalia.core.data.face.debug

import com.quavalia.core.domain.face.debug.FaceDebugClock
import timber.log.Timber
import java.util.concurrent.CancellationException

/**
 * Single-run coordinator between the clocks produced by face attendance and the debug dialog.
 *
 * Dismissal while a clock is still pending defers the finish until that clock resolves.
 *
 * THREADING: all entry points mutate [current] under the monitor. Safe from any thread.
 */
class FaceDebugRecorder {

  private var current: FaceDebugRun? = null

  /** Open a new run. Any prior run is marked closed, and finished now if it has no pending clocks. */
  fun open(sink: FaceDebugSink) {
    var finishedNow: FaceDebugRun? = null
    // The run to finish is picked under the monitor, but the sink is called after leaving it, so
    // the lock is never held during a sink call.
    synchronized(this) {
      val previous = current
      previous?.closed = true
      current = FaceDebugRun(sink = sink)
      // If the previous run is already finished-eligible (closed + 0 pending clocks) we finish now;
      // otherwise its last clockFinished triggers the finish.
      if (previous != null && previous.pendingClocks == 0) {
        finishedNow = previous
      }
    }
    finishedNow?.let(::finish)
  }

  /** Mark a clock as started on the current run, incrementing its pending count; the matching
   *  [clockFinished] decrements it. Null when no run is open. */
  fun clockStarted(): FaceDebugRun? =
    synchronized(this) {
      // Does nothing when no run is open. The returned run is the one counted, and it must be
      // handed back to clockFinished.
      current?.pendingClocks = (current?.pendingClocks ?: 0) + 1
      current
    }

  /** Record a clock on the run. Safe no-op if [run] is null (dialog not open). */
  fun note(run: FaceDebugRun?, clock: FaceDebugClock) {
    run ?: return
    // The sink can throw; keep the bookkeeping on our side.
    synchronized(this) {
      // The flag is set before the sink is called, so a sink that throws still leaves the
      // "clocked" finish reason.
      if (clock.outcome == "saved") run.clocked = true
    }
    @Suppress("TooGenericExceptionCaught")
    try {
      run.sink.recordClock(clock)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Timber.w("Face debug step failed: %s", e.javaClass.simpleName)
    }
  }

  /**
   * Close the clock-in branch: no further steps will arrive against this run. The run is flushed once
   * both the dialog closes AND no clocks are in-flight.
   */
  fun clockFinished(run: FaceDebugRun?) {
    run ?: return
    val shouldFinish: Boolean
    synchronized(this) {
      // Each call must pair with a clockStarted that returned this run. An unmatched call pushes
      // the count below zero, and then the run never finishes.
      run.pendingClocks = run.pendingClocks - 1
      shouldFinish = run.closed && run.pendingClocks == 0
    }
    if (shouldFinish) finish(run)
  }

  /**
   * The dialog was dismissed: closes the current run, noting whether the spoof lock was showing, and
   * finishes it now if no clocks are pending.
   */
  fun dialogClosed(spoofLocked: Boolean) {
    val run: FaceDebugRun
    val finishNow: Boolean
    synchronized(this) {
      // Returning from inside synchronized releases the monitor; with no run open there is nothing
      // to close.
      run = current ?: return
      current = null
      run.closed = true
      run.spoofLocked = spoofLocked
      finishNow = run.pendingClocks == 0
    }
    if (finishNow) finish(run)
  }

  private fun finish(run: FaceDebugRun) {
    val reason =
      when {
        // Order matters here: a saved clock outranks the spoof lock, which outranks a plain
        // dismissal.
        run.clocked -> "clocked"
        run.spoofLocked -> "spoof_locked"
        else -> "dialog_closed"
      }
    @Suppress("TooGenericExceptionCaught")
    try {
      run.sink.finish(reason)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Timber.w("Face debug step failed: %s", e.javaClass.simpleName)
    }
  }

  private inline fun guarded(block: () -> Unit) {
    @Suppress("TooGenericExceptionCaught")
    try {
      block()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Timber.w("Face debug step failed: %s", e.javaClass.simpleName)
    }
  }
}
