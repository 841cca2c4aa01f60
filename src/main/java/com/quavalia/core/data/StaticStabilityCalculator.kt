/*
 * Judges whether readings have settled. processReading fills a ring buffer under mBufferLock, and
 * checkStable passes once the buffer holds only nonzero values whose average lies within a
 * tolerance fraction of the newest reading.
 */
package com.quavalia.core.data

import kotlin.math.abs

import timber.log.Timber

internal class StaticStabilityCalculator(highSensitivityMode: Boolean) {
    private var mFluctuationTolerance = if (highSensitivityMode) FLUCTUATION_TOLERANCE_HIGH else FLUCTUATION_TOLERANCE_LOW
    private var mBufferSize = if (highSensitivityMode) BUFFER_SIZE_HIGH else BUFFER_SIZE_LOW

    private var mBuffer = Array(mBufferSize) { 0.0 }
    private var mBufferIndex = 0

    private val mBufferLock = Unit

    fun reset() {
        synchronized(mBufferLock) {
            mBuffer = Array(mBufferSize) { 0.0 }
            mBufferIndex = 0
        }
    }

    fun updateSensitivityMode(highSensitivityMode: Boolean) {
        synchronized(mBufferLock) {
            mFluctuationTolerance = if (highSensitivityMode) FLUCTUATION_TOLERANCE_HIGH else FLUCTUATION_TOLERANCE_LOW
            mBufferSize = if (highSensitivityMode) BUFFER_SIZE_HIGH else BUFFER_SIZE_LOW
            // This runs after the size change, so the new array gets the new length.
            reset()
            Timber.d("STB: sensitivity mode updated to $highSensitivityMode (bufferSize=$mBufferSize, tolerance=$mFluctuationTolerance)")
        }
    }

    fun processReading(reading: Double) {
        synchronized(mBufferLock) {
            if (mBufferIndex >= mBufferSize) {
                mBufferIndex = 0
            }

            // A zero reading restarts the buffer
            if (reading == 0.0) {
                // With size 5, this zero sits in slot 0 through four more readings, so nine
                // nonzero readings must follow before checkStable can pass.
                reset()
            }

            mBuffer[mBufferIndex] = reading
            mBufferIndex++
        }
    }

    fun checkStable(): Boolean {
        // This holds only right after the last slot is written, because the next reading wraps the
        // index back to 1.
        if (mBufferIndex >= mBufferSize) {
            if (mBuffer.any { it == 0.0 }) return false

            val currentReading = mBuffer[mBufferIndex -1]
            if (currentReading == 0.0) return false

            val allowedFluctuation = abs(mFluctuationTolerance * currentReading)
            val average = mBuffer.average()

            // In high mode with a newest reading of 100.0, the allowed fluctuation is 1.0, so the
            // average must fall within 99 to 101.
            return average <= (currentReading + allowedFluctuation) && average >= (currentReading - allowedFluctuation)
        }

        return false
    }
}
