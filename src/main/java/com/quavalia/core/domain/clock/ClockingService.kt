package com.quavalia.core.domain.clock

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.lookup.Lookup
import java.time.ZonedDateTime
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Clocks identified employees and exposes the clocking and service state.
 */
interface ClockingService {

    /** Synchronously reads the current clocking state. */
    val currentState: ClockingState

    /** Receive-only channel of clocking state changes. */
    val clockingState: ReceiveChannel<ClockingState>

    /**
     * The timestamp comes from the caller and is not read inside the service.
     */
    suspend fun clockIdentifiedEmployee(employee: Employee, timestamp: ZonedDateTime)

    suspend fun updateClockDirection(clockDirection: ClockDirection)

    /**
     * Quantity is a Double, matching the Double totals kept for piecework and weighing.
     */
    suspend fun updateClockQuantity(quantity: Double)

    /**
     * The mode decides which SuccessfulClockStatus a clock yields, as in toSuccessfulClockStatus.
     */
    suspend fun updateClockMode(clockMode: ClockMode)

    /**
     * The two lookup slots are set through separate methods and do not share a setter.
     */
    suspend fun updateLookup1(lookup: Lookup)

    suspend fun updateLookup2(lookup: Lookup)

    /** Suspends clocking processing. */
    suspend fun suspendClocking()

    /** Re-enables clocking processing after [suspendClocking] was called. */
    suspend fun resumeClocking()

    /** Locks or unlocks the clocking context. */
    fun setClockingContextLocked(locked: Boolean)

    /** Receive-only channel of face-clip events. */
    val faceClipEvents: ReceiveChannel<FaceClipEvent>

    /** Receive-only channel of service-level state changes. */
    val serviceState: ReceiveChannel<ClockingServiceState>

    /** Offers a camera frame for face verification. */
    fun offerFaceFrame(frame: Any)

    /** Starts a face-verification session. Call [endFaceVerification] when done. */
    fun beginFaceVerification()

    /** Ends the face-verification session. */
    fun endFaceVerification()

    /** Cancels the current weighing attempt. */
    fun cancelWeighingAttempt()
}
