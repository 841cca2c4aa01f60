/*
 * Drives the face domain on fixed inputs. Packs round-trip through bytes, and the newest usable
 * pack of each employee is picked. A clock controller steps on presence, kept samples and an
 * injected clock. Enrolment, capture quality, strictness, paint, ambient light and avatars are
 * each judged on set values. The ambient light holder is shared state, so its test clears every
 * owner it adds.
 */
package com.quavalia.core.domain.face

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceDomainTest {
    private fun region(seed: Float) = RegionTemplate(FloatArray(4) { seed + it }, 0.45f, 0.31f, 0.01f, 0.01f)

    private val pack = FaceTemplatePack(
        shape = floatArrayOf(0.1f, 0.2f, 0.3f),
        regions = mapOf(FaceRegion.LeftEye to region(1f), FaceRegion.Mouth to region(2f)),
        depthCheckPassed = true,
        faceDescriptor = floatArrayOf(9f, 8f, 7f, 6f),
    )

    @Test
    fun `a template pack survives encoding, and damaged blobs do not decode`() {
        val blob = encodePack(pack)
        assertEquals(pack, decodePack(blob))
        // A pack without a face descriptor must also survive the round trip and decode with null
        // in that field.
        assertEquals(pack.copy(faceDescriptor = null), decodePack(encodePack(pack.copy(faceDescriptor = null))))
        // One extra trailing byte, a blob one byte short and a blob whose first six bytes are
        // replaced all decode to null rather than to a partial pack.
        assertNull(decodePack(blob + 0))
        assertNull(decodePack(blob.copyOf(blob.size - 1)))
        assertNull(decodePack("RCFTP1".toByteArray() + blob.copyOfRange(6, blob.size)))
    }

    @Test
    fun `the newest live decodable row of each employee is active`() {
        val older = encodePack(pack.copy(depthCheckPassed = false))
        val rows = listOf(
            StoredFaceRow("a", 1, older, false),
            StoredFaceRow("a", 2, encodePack(pack), false),
            StoredFaceRow("a", 3, older, true),
            StoredFaceRow("b", 5, byteArrayOf(1, 2), false),
        )
        // The a row numbered 3 is the newest but has true in its last field and is passed over, so
        // the row numbered 2 beats the one numbered 1; b's two-byte blob does not decode, so b
        // gets no entry at all.
        assertEquals(mapOf("a" to pack), selectActivePacks(rows))
    }

    @Test
    fun `a live face clocks once per empty gap`() {
        var t = 0L
        // Time is read from t, which the test moves by hand, and every prompt asked for is
        // LeanLeft.
        val controller = FaceClockController(now = { t }, nextPrompt = { LeanPrompt.LeanLeft })
        assertEquals(ClockSignal.Collecting, controller.onPresence(BoxPresence.One))
        val signals = (1..4).map { t += 100; controller.onKeptSample(0.05f, 2f, 1f, 0f, 1f) }
        assertEquals(ClockSignal.Match, signals.last())
        assertEquals(ClockSignal.Clock("e1"), controller.onIdentified("e1"))
        // The face returns with no empty box in between, so the same employee is held rather than
        // clocked a second time.
        controller.onPresence(BoxPresence.One)
        assertEquals(ClockSignal.HoldSameEmployee, controller.onIdentified("e1"))
        assertEquals(ClockSignal.OnePersonHint, controller.onPresence(BoxPresence.Many))
    }

    @Test
    fun `a flat face is prompted and refused when the prompt times out`() {
        var t = 0L
        val controller = FaceClockController(now = { t }, nextPrompt = { LeanPrompt.LeanCloser })
        controller.onPresence(BoxPresence.One)
        repeat(4) { t += 100; controller.onKeptSample(0f, 1f, 2f, 0f, 1f) }
        // At t = 1000 the next sample asks for the prompt from nextPrompt, and a sample four
        // seconds later refuses with LivenessFailed.
        t = 1_000
        assertEquals(ClockSignal.ShowPrompt(LeanPrompt.LeanCloser), controller.onKeptSample(0f, 1f, 2f, 0f, 1f))
        t = 5_000
        assertEquals(ClockSignal.Warn(ClockRefusal.LivenessFailed), controller.onKeptSample(0f, 1f, 2f, 0f, 1f))
        // The refusal stays on screen while the next attempt collects.
        val held = holdClockWarning(ClockSignal.Collecting, ClockRefusal.LivenessFailed)
        assertEquals(ClockWarningHold(ClockSignal.Warn(ClockRefusal.LivenessFailed), ClockRefusal.LivenessFailed), held)
        assertEquals(ClockWarningHold(ClockSignal.Idle, null), holdClockWarning(ClockSignal.Idle, held.latched))
    }

    @Test
    fun `enrolment needs enough deep frames with eyes and mouth and a forward portrait`() {
        val all = setOf(FaceRegion.LeftEye, FaceRegion.RightEye, FaceRegion.Mouth)
        fun sample(yaw: Float, regions: Set<FaceRegion> = all) = EnrolmentSample(yaw, 0f, 80f, 0.05f, 2f, 1f, regions)
        val sweep = listOf(30f, 20f, 12f, 3f, -5f, -14f, -25f, -35f).map { sample(it) }
        assertEquals(EnrolmentFinish.Ready(3), finishEnrolment(sweep, spoofDetected = false))
        assertEquals(EnrolmentFinish.Failed(EnrolmentFailure.NotEnoughFrames), finishEnrolment(sweep.take(7), false))
        assertEquals(EnrolmentFinish.Failed(EnrolmentFailure.ScreenDetected), finishEnrolment(sweep, true))
        assertEquals(
            EnrolmentFinish.Failed(EnrolmentFailure.EyesOrMouthMissing),
            finishEnrolment(sweep.map { it.copy(regionsPresent = setOf(FaceRegion.LeftEye)) }, false),
        )
        assertEquals(
            EnrolmentFinish.Failed(EnrolmentFailure.NoForwardPortrait),
            finishEnrolment(sweep.map { it.copy(yawDegrees = 40f) }, false),
        )
    }

    @Test
    fun `capture quality is judged on medians in a fixed order`() {
        // With an even count the two middle values are averaged: sorted to 1, 2, 3, 4, this gives
        // (2 + 3) / 2 = 2.5.
        assertEquals(2.5f, listOf(4f, 1f, 3f, 2f).medianOf())
        assertNull(enrolmentQualityIssue(128f, 80f, 100f, 0f))
        // Every value here is poor, yet TooDark is reported, so it is checked ahead of size and
        // blur.
        assertEquals(EnrolmentQualityIssue.TooDark, enrolmentQualityIssue(50f, 10f, 10f, 0f))
        assertEquals(EnrolmentQualityIssue.TooBright, enrolmentQualityIssue(128f, 80f, 100f, 0.2f))
        // The third value, 10, is below the 50 that gives Blurred, yet FaceTooSmall wins, so size
        // is judged before blur.
        assertEquals(EnrolmentQualityIssue.FaceTooSmall, enrolmentQualityIssue(128f, 50f, 10f, 0f))
        assertEquals(EnrolmentQualityIssue.Blurred, enrolmentQualityIssue(128f, 80f, 50f, 0f))
    }

    @Test
    fun `strictness moves the match thresholds between their bounds`() {
        assertEquals(StrictnessThresholds(0.6, 0.5, 0.03), strictnessThresholds(0.0))
        assertEquals(StrictnessThresholds(0.8, 0.7, 0.08), strictnessThresholds(3.0))
        val parts = REQUIRED_REGIONS.map { PartObservation(it, 0.75) }
        val candidate = MatchCandidate("e1", parts, shapeCosine = 0.95, faceCosine = 0.7)
        assertEquals(MatchDecision.Accepted("e1"), decideMatch(REQUIRED_REGIONS, listOf(candidate), 0.0))
        // Raising strictness from 0.0 to 1.0 is enough to turn the same candidate from Accepted to
        // NotRecognized.
        assertEquals(MatchDecision.NotRecognized, decideMatch(REQUIRED_REGIONS, listOf(candidate), 1.0))
    }

    @Test
    fun `paint is judged relative to each face's own skin`() {
        val floor = paintToleranceFloor(Float.NaN)
        // A colour cast over the whole live face is not paint.
        assertFalse(isPaintedRelative(0.50f, 0.30f, 0.50, 0.30, 0.45f, 0.31f, 0.45, 0.31, 0.005f, 0.005f, floor))
        // Only the region's first pair moves away from the matching skin values, so this counts as
        // paint.
        assertTrue(isPaintedRelative(0.60f, 0.25f, 0.45, 0.31, 0.45f, 0.31f, 0.45, 0.31, 0.005f, 0.005f, floor))
        assertTrue(paintToleranceFloor(5f) > floor)
        // The 0.9, 0.9 outlier does not move the result, which here equals the middle value of
        // each component.
        assertEquals(0.45 to 0.31, skinChroma(listOf(0.45 to 0.31, 0.44 to 0.30, 0.9 to 0.9)))
        assertNull(skinChroma(emptyList()))
    }

    @Test
    fun `ambient light is the newest reading of a current owner`() {
        val sensorA = Any()
        val sensorB = Any()
        AmbientLight.publish(sensorA, 100f)
        AmbientLight.publish(sensorB, 20f)
        assertEquals(20f, AmbientLight.latest())
        AmbientLight.clear(sensorB)
        // Clearing the newest owner falls back to the older owner's reading, not to NaN.
        assertEquals(100f, AmbientLight.latest())
        AmbientLight.clear(sensorA)
        // With both owners cleared no reading remains, and the holder is left empty for other
        // tests.
        assertTrue(AmbientLight.latest().isNaN())
    }

    @Test
    fun `only a JPEG avatar is handed out`() {
        // Starts with the JPEG start-of-image marker FF D8 FF, and the bytes handed out must equal
        // the input.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0)
        assertTrue(jpeg.avatarJpeg().contentEquals(jpeg))
        assertNull(byteArrayOf(1, 2, 3).avatarJpeg())
    }
}
