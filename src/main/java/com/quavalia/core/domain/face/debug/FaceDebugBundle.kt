/*
 * Prepares debug records of face matching attempts. It classifies a finished FaceDebugDocument,
 * names its file, trims its images and renders it to XML. Separately, it plans cleanup of the
 * bundle directory. renderFaceDebugXml calls faceDebugSucceeded and faceDebugEmployeeToken for its
 * closing element, and faceDebugFileName takes a token, a faceDebugStamp string and a success flag
 * of the same kinds. trimFaceDebugImages bounds the base64 image text the renderer later embeds
 * per look. planFaceDebugDirectory only builds a FaceDebugDirectoryAction of deletions and renames
 * from the listing it is given, without touching files itself.
 */
package com.quavalia.core.domain.face.debug

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlin.math.abs

/** `closedBecause` value of an attempt that ended clocked. */
public const val FACE_DEBUG_CLOCKED: String = "clocked"

/** Preference file and key of the switch that enables writing debug bundles. */
public const val FACE_DEBUG_PREFERENCE_FILE: String = "com.quavalia.remoteclocking"

public const val FACE_DEBUG_PREFERENCE_KEY: String = "create_biometric_debug_files"

/** Directory name holding the debug bundles. */
public const val FACE_DEBUG_DIRECTORY: String = "biometric-clock-debug"

/**
 * Prefers the employee number of the last clock with outcome "saved", then the last clock of any
 * outcome, then the last look carrying an employee number, else "unknown"; e.g. clocks 5 (saved)
 * then 9 (another outcome) give "5".
 */
internal fun faceDebugEmployeeToken(document: FaceDebugDocument): String = when {
    document.clocks.lastOrNull { it.outcome == "saved" } != null ->
        document.clocks.last { it.outcome == "saved" }.employeeNumber.toString()
    document.clocks.isNotEmpty() -> document.clocks.last().employeeNumber.toString()
    else -> document.looks.lastOrNull { it.employeeNumber != null }?.employeeNumber?.toString() ?: "unknown"
}

/**
 * Completion is classified from the complete document: the session closed as clocked,
 * or any clock was saved.
 */
internal fun faceDebugSucceeded(document: FaceDebugDocument): Boolean =
    document.closedBecause == FACE_DEBUG_CLOCKED ||
        document.clocks.any { it.outcome == "saved" }

/** UTC, no ':' so stamps are valid inside file names. */
private val stampFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)

/** UTC stamp used inside a persisted file name (`yyyyMMdd-HHmmss`). */
public fun faceDebugStamp(instant: Instant): String = stampFormat.format(instant)

/**
 * Builds `<token>_<stamp>_<success|fail>.bcdb`, adding `_2`, `_3`, … until the name
 * is not in [existingNames].
 */
public fun faceDebugFileName(
    employeeToken: String,
    stampUtc: String,
    success: Boolean,
    existingNames: Set<String>,
): String {
    // A blank token becomes "unknown", and every character outside letters, digits, '_' and '-'
    // becomes '_', so "12 34/x" turns into "12_34_x" and adds no directory separator to the name.
    val token = employeeToken.ifBlank { "unknown" }.replace(Regex("[^A-Za-z0-9_-]"), "_")
    val outcome = if (success) "success" else "fail"
    val baseName = "${token}_${stampUtc}_$outcome.bcdb"
    if (baseName !in existingNames) return baseName
    // Suffixes start at 2 and count past every taken name: if the base name and the _2 name both
    // exist, the result ends in _3.bcdb.
    var ordinal = 2
    while ("${token}_${stampUtc}_${outcome}_$ordinal.bcdb" in existingNames) ordinal++
    return "${token}_${stampUtc}_${outcome}_$ordinal.bcdb"
}

/**
 * Clears the JPEGs of the earliest looks that still carry images until the estimated
 * base64 size fits [maxEncodedBytes]; the measurements stay.
 */
public fun trimFaceDebugImages(
    looks: List<FaceDebugLook>,
    maxEncodedBytes: Int = MAX_ENCODED_IMAGE_BYTES,
): List<FaceDebugLook> {
    // Works on a new list, so the caller's list is left as it was; cleared looks are replaced with
    // copies.
    val out = looks.toMutableList()
    // Each pass recomputes the estimate and clears both images of the earliest look still holding
    // any, so later looks keep their images longest.
    while (encodedImageBytes(out) > maxEncodedBytes) {
        val clearable = out.indices.filter {
            out[it].frameJpeg != null || out[it].shadedJpeg != null
        }
        // With no images left the estimate is 0, so this exit is reached only when the budget is
        // negative.
        if (clearable.isEmpty()) break
        val index = clearable.first()
        out[index] = out[index].copy(frameJpeg = null, shadedJpeg = null)
        // The look just cleared was the last with images, so nothing remains to clear and the loop
        // ends without another scan.
        if (clearable.size == 1) break
    }
    return out
}

/**
 * Deletes empty `.bcdb.partial` files, renames non-empty ones to `incomplete_<stamp>_fail.bcdb`,
 * drops files older than [maxAgeMs], then removes files by retention rank and age until the
 * count and size caps hold.
 */
public fun planFaceDebugDirectory(
    files: List<FaceDebugStoredFile>,
    nowMs: Long,
    maxAgeMs: Long = MAX_AGE_MS,
    maxFiles: Int = MAX_FILES,
    maxBytes: Long = MAX_BYTES,
): FaceDebugDirectoryAction {
    // Linked collections keep the order in which names were decided; existing starts with every
    // listed name so a recovered name cannot collide with a present file or with another recovered
    // name.
    val delete = linkedSetOf<String>()
    val rename = linkedMapOf<String, String>()
    val existing = files.mapTo(mutableSetOf()) { it.name }

    val expired = files.mapNotNull { file ->
        when {
            // A partial file of zero or negative size is deleted outright and takes no part in the
            // age or cap checks.
            file.name.endsWith(".bcdb.partial") && file.bytes <= 0L -> {
                delete += file.name
                null
            }
            file.name.endsWith(".bcdb.partial") -> {
                // The recovered name uses the partial file's modification time in UTC; on a clash
                // it tries _fail_2, then _fail_3, and so on.
                val stamp = faceDebugStamp(Instant.ofEpochMilli(file.modifiedMs))
                var recovered = "incomplete_${stamp}_fail.bcdb"
                var ordinal = 2
                while (recovered in existing) {
                    recovered = "incomplete_${stamp}_fail_$ordinal.bcdb"
                    ordinal++
                }
                // Reserving the name gives a second partial with the same second-level stamp the
                // next ordinal.
                existing += recovered
                rename[file.name] = recovered
                // From here on the file is handled under its recovered name, so any age or cap
                // deletion lists that name.
                file.copy(name = recovered)
            }
            else -> file
        }
    }.filter { file ->
        val old = nowMs - file.modifiedMs > maxAgeMs
        // A file expires only when strictly older than maxAgeMs; with the default a file exactly
        // seven days old stays.
        if (old) delete += file.name
        !old
    }.toMutableList()

    // The surviving list is pruned one file at a time until both the count cap and the byte cap
    // hold; e.g. 51 files totalling under 100 MiB lose exactly one.
    while (expired.size > maxFiles || expired.sumOf { it.bytes } > maxBytes) {
        // Delete ZIP archives and recovered incomplete files first, then failed bundles,
        // then successful ones; oldest first within the same rank.
        val oldest = expired.minWithOrNull(compareBy<FaceDebugStoredFile> {
            retentionRank(it.name)
        }.thenBy { it.modifiedMs }) ?: break
        delete += oldest.name
        expired.remove(oldest)
    }
    return FaceDebugDirectoryAction(delete, rename)
}

private const val MAX_FILES: Int = 50
/**
 * 104,857,600 bytes across all remaining files.
 */
private const val MAX_BYTES: Long = 100L * 1024L * 1024L
/**
 * 604,800,000 ms.
 */
private const val MAX_AGE_MS: Long = 7L * 24L * 60L * 60L * 1_000L

/**
 * Budget for the estimated base64 text of all looks' images, 6,291,456 bytes.
 */
private const val MAX_ENCODED_IMAGE_BYTES = 6 * 1024 * 1024

/**
 * Base64 grows data by 4/3; integer math truncates and ignores padding, so a 3 MiB frame plus a
 * 1.5 MiB shaded image estimates to exactly 6,291,456 and still fits the default budget, because
 * the trim check uses >.
 */
private fun encodedImageBytes(looks: List<FaceDebugLook>): Int = looks.sumOf { look ->
    ((look.frameJpeg?.size ?: 0) + (look.shadedJpeg?.size ?: 0)) * 4 / 3
}

/**
 * Lower ranks are deleted first: .zip and incomplete_ names are 0, any name containing _fail is 1,
 * and everything else, including _success bundles, is 2.
 */
private fun retentionRank(name: String): Int = when {
    name.endsWith(".zip") || name.startsWith("incomplete_") -> 0
    name.contains("_fail") -> 1
    else -> 2
}

/**
 * Writes the document by hand into one XML string: a session element, then one look element per
 * look in list order, then one clock element per clock, then a final summary; every attribute
 * value passes through escapeXml.
 */
internal fun renderFaceDebugXml(document: FaceDebugDocument): String {
    val succeeded = faceDebugSucceeded(document)
    val token = faceDebugEmployeeToken(document)
    val xml = StringBuilder()
    xml.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
    xml.appendLine("""<bcdb version="2" pipeline="landmark-shape-v1">""")
    // apply runs on xml itself, so the attr calls write into the open tag before appendLine closes
    // it.
    xml.append("  <session").apply {
        attr(xml, "started", DateTimeFormatter.ISO_INSTANT.format(document.started))
        attr(xml, "device", document.deviceModel)
        attr(xml, "camera", document.cameraDirection)
        attr(xml, "flashRequested", document.flashEnabled.toString())
        attrOpt(xml, "flashApplied", document.flashApplied?.toString())
        attrOpt(xml, "flashKind", document.flashKind)
        attrOpt(xml, "ambientLux", document.ambientLux)
        attrOpt(xml, "compensationEv", document.compensationEv)
        attrOpt(xml, "compensationIndex", document.compensationIndex?.toString())
        attrOpt(xml, "compensationStepEv", document.compensationStepEv)
        attrOpt(xml, "exposureTimeNs", document.exposureTimeNs?.toString())
        attrOpt(xml, "sensitivityIso", document.sensitivityIso?.toString())
        attrOpt(xml, "aeState", document.aeState)
        attr(xml, "strictness", num(document.strictness))
        attr(xml, "spoofChecksActive", document.spoofChecksActive.toString())
        attr(xml, "lumaNormalisation", document.lumaNormalisation)
        attr(xml, "environment", document.environment)
    }.appendLine("/>")

    document.looks.forEachIndexed { index, look ->
        xml.append("  <look").apply {
            // Look indexes in the output are 1-based; candidate ranks below follow the same rule.
            attr(xml, "index", (index + 1).toString())
            attr(xml, "outcome", look.outcome)
            attr(xml, "frames", look.frames.toString())
            attr(xml, "measureMs", look.measureMs.toString())
            attr(xml, "encodeMs", look.encodeMs.toString())
            // moire values use three decimals through String.format directly, unlike the
            // four-decimal num used for most numbers.
            look.moire?.let { attr(xml, "moire", String.format(Locale.US, "%.3f", it)) }
            look.moireMax?.let { attr(xml, "moireMax", String.format(Locale.US, "%.3f", it)) }
            attrOpt(xml, "antiSpoofReal", look.antiSpoofReal)
            // An empty antiSpoofFrames list omits the attribute; otherwise values are
            // space-separated, e.g. 0.9 and 1.0 give "0.9000 1.0000".
            if (look.antiSpoofFrames.isNotEmpty()) {
                attr(
                    xml,
                    "antiSpoofFrames",
                    look.antiSpoofFrames.joinToString(" ") { num(it) },
                )
            }
            attr(xml, "spoofLocked", look.spoofLocked.toString())
            look.employeeNumber?.let { attr(xml, "employeeNumber", it.toString()) }
        }.appendLine(">")

        xml.append("    <seen").apply {
            attr(xml, "yaw", num(look.yawDegrees))
            attr(xml, "pitch", num(look.pitchDegrees))
            attr(xml, "expression", num(look.expression))
            attr(xml, "motion", num(look.motion))
            attr(xml, "rigidResidual", num(look.rigidResidual))
            attr(xml, "planarResidual", num(look.planarResidual))
            attr(xml, "laplacian", num(look.laplacian))
            attr(xml, "clippedFraction", num(look.clippedFraction))
            attr(xml, "interEyePx", num(look.interEyePx))
        }.appendLine("/>")

        look.capture?.let { appendCapture(xml, it) }

        xml.append("    <match").apply {
            attr(xml, "strictness", num(look.strictness))
            attr(xml, "partThreshold", num(look.partThreshold))
            attr(xml, "faceThreshold", num(look.faceThreshold))
            attr(xml, "margin", num(look.margin))
            attr(xml, "gallery", look.gallerySize.toString())
            attr(xml, "decision", look.decision)
        }.appendLine(">")
        look.candidates.forEachIndexed { rank, candidate ->
            xml.append("      <candidate").apply {
                attr(xml, "rank", (rank + 1).toString())
                attr(xml, "employeeId", candidate.employeeId)
                attr(xml, "shapeCosine", num(candidate.shapeCosine))
                candidate.faceCosine?.let { attr(xml, "faceCosine", num(it.toDouble())) }
                candidate.score?.let { attr(xml, "score", num(it.toDouble())) }
            }.appendLine(">")
            candidate.paintedRegions.forEach {
                xml.append("        <painted").apply { attr(xml, "region", it) }.appendLine("/>")
            }
            candidate.parts.forEach {
                xml.append("        <part").apply {
                    attr(xml, "region", it.region)
                    attr(xml, "cosine", num(it.cosine))
                }.appendLine("/>")
            }
            xml.appendLine("      </candidate>")
        }
        xml.appendLine("    </match>")

        // The images element is written only when the look still holds a JPEG; each one is
        // embedded as standard base64 text.
        if (look.frameJpeg != null || look.shadedJpeg != null) {
            xml.appendLine("    <images>")
            look.frameJpeg?.let {
                xml.append("      <frame>")
                xml.append(Base64.getEncoder().encodeToString(it))
                xml.appendLine("</frame>")
            }
            look.shadedJpeg?.let {
                xml.append("      <shaded>")
                xml.append(Base64.getEncoder().encodeToString(it))
                xml.appendLine("</shaded>")
            }
            xml.appendLine("    </images>")
        }
        xml.appendLine("  </look>")
    }

    document.clocks.forEach { clock ->
        xml.append("  <clock").apply {
            attr(xml, "employeeNumber", clock.employeeNumber.toString())
            attr(xml, "employeeId", clock.employeeId)
            attr(xml, "outcome", clock.outcome)
            clock.recordId?.let { attr(xml, "recordId", it.toString()) }
        }.appendLine("/>")
    }

    xml.append("  <final").apply {
        attr(xml, "closedBecause", document.closedBecause)
        // success and employeeToken come from faceDebugSucceeded and faceDebugEmployeeToken, so
        // they equal what those helpers return for this document.
        attr(xml, "success", succeeded.toString())
        attr(xml, "employeeToken", token)
    }.appendLine("/>")
    xml.appendLine("</bcdb>")
    return xml.toString()
}

private fun appendCapture(xml: StringBuilder, capture: FaceDebugCapture) {
    xml.append("    <capture").apply {
        attr(xml, "camera", capture.camera)
        attrOpt(xml, "flashRequested", capture.flashRequested?.toString())
        attrOpt(xml, "flashApplied", capture.flashApplied?.toString())
        attrOpt(xml, "flashKind", capture.flashKind)
        attrOpt(xml, "ambientLux", capture.ambientLux)
        attrOpt(xml, "compensationEv", capture.compensationEv)
        attrOpt(xml, "compensationIndex", capture.compensationIndex?.toString())
        attrOpt(xml, "compensationStepEv", capture.compensationStepEv)
        attrOpt(xml, "exposureTimeNs", capture.exposureTimeNs?.toString())
        attrOpt(xml, "sensitivityIso", capture.sensitivityIso?.toString())
        attrOpt(xml, "aeState", capture.aeState)
        attrOpt(xml, "meteringX", capture.meteringX)
        attrOpt(xml, "meteringY", capture.meteringY)
        attrOpt(xml, "meteringSize", capture.meteringSize)
        attrOpt(xml, "analysisWidth", capture.analysisWidth?.toString())
        attrOpt(xml, "analysisHeight", capture.analysisHeight?.toString())
    }.appendLine("/>")
}

/**
 * Values are escaped but names are written as given, so callers must pass valid XML attribute
 * names.
 */
private fun attr(xml: StringBuilder, name: String, value: String) {
    xml.append(' ').append(name).append("=\"").append(value.escapeXml()).append('"')
}

private fun attrOpt(xml: StringBuilder, name: String, value: String?) {
    // Null and empty strings leave the attribute out entirely.
    if (!value.isNullOrEmpty()) attr(xml, name, value)
}

/** Skips null and non-finite values. */
private fun attrOpt(xml: StringBuilder, name: String, value: Float?) {
    // abs of NaN compares false and infinity exceeds MAX_VALUE, so both are skipped.
    if (value != null && abs(value) <= Float.MAX_VALUE) attr(xml, name, num(value))
}

/**
 * Apostrophes pass through unescaped, which attr's double-quoted values allow.
 */
private fun String.escapeXml(): String = buildString(length) {
    this@escapeXml.forEach {
        when (it) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            else -> append(it)
        }
    }
}

/** Four decimals in US locale; non-finite values render as "0". */
private fun num(value: Double): String =
    if (abs(value) <= Double.MAX_VALUE) String.format(Locale.US, "%.4f", value) else "0"

/**
 * Float values widen to Double first, so they share the four-decimal and non-finite rules.
 */
private fun num(value: Float): String = num(value.toDouble())
