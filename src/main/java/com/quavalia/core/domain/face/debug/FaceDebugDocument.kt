package com.quavalia.core.domain.face.debug

import com.quavalia.core.domain.face.FacePipelineConstants
import java.time.Instant

/**
 * A snapshot of one face-enrolment attempt: what the camera was told to do and
 * what it reported, the frames the detector looked at, and the timing record.
 *
 * @property started    When the attempt started.
 * @property deviceModel Model of the phone under test.
 * @property cameraDirection Which camera was used.
 * @property flashEnabled The user's flash setting.
 * @property flashApplied What the camera actually reported back.
 * @property flashKind  The kind of flash used.
 * @property ambientLux Ambient light reading, if the device measures it.
 * @property compensationEv The requested AE compensation, in EV.
 * @property compensationIndex The AE compensation actually delivered, in the
 *                       driver's raw unit.
 * @property compensationStepEv The size of one compensation unit in EV.
 * @property exposureTimeNs Sensor exposure time in nanoseconds, if known.
 * @property sensitivityIso ISO sensitivity (sensor gain), if known.
 * @property aeState    AE state, if known.
 * @property strictness The tolerance in effect.
 * @property spoofChecksActive Whether the spoof checks were running.
 * @property lumaNormalisation The luma transform applied; defaults to
 *                       [FacePipelineConstants.LUMA_NORMALISATION].
 * @property environment Free-text note for where the capture was made.
 * @property looks      The frames the detector saw.
 * @property clocks     The timing record.
 * @property closedBecause What ended the attempt, in words.
 */
data class FaceDebugDocument(
    val started: Instant,
    val deviceModel: String,
    val cameraDirection: String,
    val flashEnabled: Boolean,
    val flashApplied: Boolean? = null,
    val flashKind: String? = null,
    val ambientLux: Float? = null,
    val compensationEv: Float? = null,
    val compensationIndex: Int? = null,
    val compensationStepEv: Float? = null,
    val exposureTimeNs: Long? = null,
    val sensitivityIso: Int? = null,
    val aeState: String? = null,
    val strictness: Double,
    val spoofChecksActive: Boolean,
    val lumaNormalisation: String = FacePipelineConstants.LUMA_NORMALISATION.name,
    val environment: String,
    val looks: List<FaceDebugLook>,
    val clocks: List<FaceDebugClock>,
    val closedBecause: String,
)
