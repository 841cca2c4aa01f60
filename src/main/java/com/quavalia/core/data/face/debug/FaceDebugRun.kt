package com.quavalia.core.data.face.debug

/**
 * One open face-debug capture, holding its dialog sink.
 */
class FaceDebugRun(val sink: FaceDebugSink) {
  /** Set once a clock with outcome "saved" is noted. Selects the "clocked" finish reason. */
  var clocked: Boolean = false

  /** Set when the dialog closes with the spoof lock showing. Only meaningful when [clocked] is false. */
  var spoofLocked: Boolean = false

  /**
   * Number of clocks in flight. A close while any are pending defers finish until the last one finishes.
   */
  var pendingClocks: Int = 0

  /** Set when the dialog has been dismissed. Allows late finish() from pending clocks. */
  var closed: Boolean = false
}
