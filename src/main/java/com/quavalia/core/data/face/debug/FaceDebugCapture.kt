package com.quavalia.core.data.face.debug

import android.graphics.Bitmap
import com.quavalia.core.data.face.ExplainedCandidate
import com.quavalia.core.data.face.KeptFace
import com.quavalia.core.data.face.selectFrontalIndex
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.face.strictnessThresholds
import com.quavalia.core.domain.face.debug.FaceCaptureReport
import com.quavalia.core.domain.face.debug.FaceCaptureSample
import com.quavalia.core.domain.face.debug.FaceDebugCandidate
import com.quavalia.core.domain.face.debug.FaceDebugCapture
import com.quavalia.core.domain.face.debug.FaceDebugLook
import com.quavalia.core.domain.face.debug.FaceDebugPart
import java.io.ByteArrayOutputStream

/** Longest edge of a stored capture frame, px. */
private const val FRAME_LONG_EDGE: Int = 320

/**
 * JPEG quality, on the 0–100 scale, for the scaled capture frame.
 */
private const val FRAME_JPEG_QUALITY: Int = 60

private const val SHADED_JPEG_QUALITY: Int = 80
/** Side of the shaded surface, px. */
private const val SHADED_PX: Int = 192

/**
 * Snapshot of one face-detection tick for the debug dialog.
 *
 * Pure assembly — no Context, no bitmap decode — so the capture seam can be unit-tested with synthetic
 * inputs.
 *
 * @param shapeIndex index into [frames] that should populate shape/texture. Null → fall back to
 *   [selectFrontalIndex] (most-frontal).
 */
internal fun captureFaceDebugLook(
  outcome: String,
  frames: List<KeptFace>,
  frameCount: Int,
  shapeIndex: Int?,
  measureMs: Long,
  encodeMs: Long,
  moire: Float?,
  antiSpoofReal: Float?,
  antiSpoofFrames: List<Float> = emptyList(),
  moireMax: Float?,
  spoofLocked: Boolean,
  strictness: Double,
  gallerySize: Int,
  decision: String,
  candidates: List<ExplainedCandidate>,
  employeeNumber: Int?,
  // The box the exposure meter pointed at, if any.
  exposure: FaceExposureTarget? = null,
): FaceDebugLook {
  // An explicit index wins even when it is out of range; getOrNull then yields no frame rather
  // than throwing.
  val shapeSlot = shapeIndex ?: selectFrontalIndex(frames)
  val shapeKept = shapeSlot?.let { frames.getOrNull(it) }
  // With no kept frame or no measurement, every measurement field below reports 0f, which cannot
  // be told apart from a measured zero.
  val m = shapeKept?.measurement
  val t = strictnessThresholds(strictness)
  // A recycled bitmap is treated as absent.
  val cropBitmap = shapeKept?.bitmap?.takeIf { !it.isRecycled }
  return FaceDebugLook(
    outcome = outcome,
    frames = frameCount,
    measureMs = measureMs,
    encodeMs = encodeMs,
    moire = moire,
    yawDegrees = m?.yawDegrees ?: 0f,
    pitchDegrees = m?.pitchDegrees ?: 0f,
    expression = m?.expressionMotion ?: 0f,
    motion = m?.motion ?: 0f,
    rigidResidual = m?.rigidResidual ?: 0f,
    planarResidual = m?.planarResidual ?: 0f,
    laplacian = m?.laplacian ?: 0f,
    clippedFraction = m?.clippedFraction ?: 0f,
    interEyePx = m?.interEyePx ?: 0f,
    strictness = strictness,
    partThreshold = t.partThreshold,
    faceThreshold = t.faceThreshold,
    margin = t.margin,
    gallerySize = gallerySize,
    decision = decision,
    // Every gallery candidate survives, including ones that lost.
    candidates =
      candidates.map { c ->
        FaceDebugCandidate(
          employeeId = c.employeeId,
          shapeCosine = c.shapeCosine,
          score = c.score,
          paintedRegions = c.paintedRegions.map { it.name },
          parts =
            c.parts.map { p ->
              FaceDebugPart(region = p.region.name, cosine = p.cosine)
            },
          faceCosine = c.faceCosine,
        )
      },
    employeeNumber = employeeNumber,
    frameJpeg = cropBitmap?.let { jpegScaled(it) },
    shadedJpeg = m?.alignedShaded?.let { jpegShaded(it) },
    capture = FaceCaptureReport.latest().debugCaptureOf(exposure, cropBitmap?.width, cropBitmap?.height),
    antiSpoofReal = antiSpoofReal,
    antiSpoofFrames = antiSpoofFrames,
    moireMax = moireMax,
    spoofLocked = spoofLocked,
  )
}

/**
 * The capture seam facts. Null fields are not reported rather than reported as zero.
 */
private fun FaceCaptureSample?.debugCaptureOf(
  exposure: FaceExposureTarget?,
  analysisWidth: Int?,
  analysisHeight: Int?,
): FaceDebugCapture =
  FaceDebugCapture(
    camera = this?.camera ?: "unknown",
    flashRequested = this?.flashRequested,
    flashApplied = this?.flashApplied,
    flashKind = this?.flashKind,
    ambientLux = this?.ambientLux,
    compensationEv = this?.compensationEv,
    compensationIndex = this?.compensationIndex,
    compensationStepEv = this?.compensationStepEv,
    exposureTimeNs = this?.exposureTimeNs,
    sensitivityIso = this?.sensitivityIso,
    aeState = this?.aeState,
    meteringX = exposure?.centerXNormalized,
    meteringY = exposure?.centerYNormalized,
    meteringSize = exposure?.size,
    analysisWidth = analysisWidth,
    analysisHeight = analysisHeight,
  )

/** Scale to the [FRAME_LONG_EDGE] px long edge and JPEG-encode. Returns null when the source bitmap
 *  has been recycled or has zero extent. */
private fun jpegScaled(source: Bitmap): ByteArray? {
  if (source.isRecycled) return null
  val w = source.width
  val h = source.height
  if (w <= 0 || h <= 0) return null
  val scaled =
    when {
      // Already small enough that re-scaling only introduces resampling artifacts.
      maxOf(w, h) <= FRAME_LONG_EDGE -> source
      else -> {
        // Only sources over the long edge reach here. For example, 640×480 gives scale 0.5 and
        // 320×240, and 3200×5 gives 320×0, which coerceAtLeast(1) lifts to a one-pixel edge so
        // createScaledBitmap gets a legal size.
        val scale = FRAME_LONG_EDGE.toFloat() / maxOf(w, h)
        Bitmap.createScaledBitmap(
          source,
          (w * scale).toInt().coerceAtLeast(1),
          (h * scale).toInt().coerceAtLeast(1),
          true,
        )
      }
    }
  // The finally block recycles a scaled copy even when compress throws, so no intermediate bitmap
  // is left behind.
  try {
    return compress(scaled, FRAME_JPEG_QUALITY)
  } finally {
    // createScaledBitmap returns `source` itself when the requested dims equal the source dims;
    // the source belongs to the caller. Only clean up if we made a copy.
    if (scaled !== source) {
      scaled.recycle()
    }
  }
}

/** Pack the 192×192 ARGB pixels into a Bitmap and JPEG-encode. Null on size mismatch. */
private fun jpegShaded(pixels: IntArray): ByteArray? {
  // There must be exactly 192×192 = 36,864 pixels with a stride of one row, or setPixels would
  // read past the array or leave the surface partly filled.
  if (pixels.size != SHADED_PX * SHADED_PX) return null
  val bitmap = Bitmap.createBitmap(SHADED_PX, SHADED_PX, Bitmap.Config.ARGB_8888)
  try {
    bitmap.setPixels(pixels, 0, SHADED_PX, 0, 0, SHADED_PX, SHADED_PX)
    return compress(bitmap, SHADED_JPEG_QUALITY)
  } finally {
    // This bitmap is always created here, so it is always recycled, whether encoding succeeds,
    // fails or throws.
    bitmap.recycle()
  }
}

private fun compress(bitmap: Bitmap, quality: Int): ByteArray? {
  val out = ByteArrayOutputStream()
  // A false result from compress yields null rather than partial bytes from the stream.
  val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
  return if (ok) out.toByteArray() else null
}
