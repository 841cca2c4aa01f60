package com.quavalia.core.domain.face.debug

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Exchanges capture-path diagnostics (camera / flash / ambient light / exposure
 * compensation) with the face-debug display. Readers poll [latest];
 * [setRecording] gates whether anything gets published at all.
 */
object FaceCaptureReport {

    private val recording = AtomicBoolean(false)
    private val conditions = AtomicReference<FaceCaptureSample?>(null)
    // Sensor readings are kept separate from [conditions] so a stale snapshot
    // can't overwrite a fresher sensor read. [latest] merges them in.
    private val exposureTimeNs = AtomicReference<Long?>(null)
    private val sensitivityIso = AtomicReference<Int?>(null)
    private val aeState = AtomicReference<String?>(null)

    fun setRecording(on: Boolean) {
        if (on) {
            // Clears before enabling, so values published right after recording starts are not
            // wiped by the reset.
            conditions.set(null)
            exposureTimeNs.set(null); sensitivityIso.set(null); aeState.set(null)
            recording.set(true)
        } else {
            // Disables before clearing, so publishes that check the flag afterwards are dropped
            // instead of landing after the reset.
            recording.set(false)
            conditions.set(null)
            exposureTimeNs.set(null); sensitivityIso.set(null); aeState.set(null)
        }
    }

    fun isRecording(): Boolean = recording.get()

    /** No-op when not recording. */
    fun publish(sample: FaceCaptureSample) {
        if (!recording.get()) return
        conditions.set(sample)
    }

    /**
     * Stores live sensor values. Nulls are ignored and keep the previous
     * reading. No-op when not recording.
     */
    fun publishSensor(timeNs: Long?, iso: Int?, state: String?) {
        if (!recording.get()) return
        if (timeNs != null) exposureTimeNs.set(timeNs)
        if (iso != null) sensitivityIso.set(iso)
        if (state != null) aeState.set(state)
    }

    /**
     * Latest sample merged with the freshest sensor reading: sensor values win
     * when present, falling back to the sample's own values.
     */
    fun latest(): FaceCaptureSample? {
        val base = conditions.get()
        // The four reads are separate, so one result may mix values from different frames.
        val t = exposureTimeNs.get()
        val i = sensitivityIso.get()
        val a = aeState.get()
        // Null only when nothing was published; sensor readings alone still yield a sample with
        // camera "unknown".
        if (base == null && t == null && i == null && a == null) return null
        val cam = base ?: FaceCaptureSample()
        return cam.copy(
            exposureTimeNs = t ?: cam.exposureTimeNs,
            sensitivityIso = i ?: cam.sensitivityIso,
            aeState = a ?: cam.aeState,
        )
    }
}
