package com.quavalia.core.domain.face

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedHashMap

/**
 * The enrolled pack. All cosines are like-for-like, never mixed.
 */
data class FaceTemplatePack(
    val shape: FloatArray,
    val regions: Map<FaceRegion, RegionTemplate>,
    val depthCheckPassed: Boolean,
    val faceDescriptor: FloatArray? = null,
) {
    /**
     * The arrays are compared by content, because the default data-class equality compares array
     * references.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is FaceTemplatePack &&
                shape.contentEquals(other.shape) &&
                regions == other.regions &&
                depthCheckPassed == other.depthCheckPassed &&
                sameDescriptor(faceDescriptor, other.faceDescriptor))

    override fun hashCode(): Int {
        var result = shape.contentHashCode()
        result = 31 * result + regions.hashCode()
        result = 31 * result + depthCheckPassed.hashCode()
        // A null descriptor hashes to 0. This matches sameDescriptor, which treats two nulls as
        // equal.
        result = 31 * result + (faceDescriptor?.contentHashCode() ?: 0)
        return result
    }
}

/** Content equality of two optional descriptors; two nulls are equal. */
fun sameDescriptor(first: FloatArray?, second: FloatArray?): Boolean =
    first contentEquals second

/** Identity of the landmark-shape space these descriptors live in. */
const val SHAPE_MODEL_ID = "landmark-shape-v1"

/** Identity of the per-region encoder. */
const val PART_ENCODER_MODEL_ID = "part-encoder-v1"

/**
 * Both format versions share this magic; the uint16 version field that follows tells them apart.
 */
private val MAGIC = "RCFTP2".toByteArray(Charsets.US_ASCII)

/** Shape vector and region blocks only, no whole-face descriptor. */
private const val VERSION_PARTS = 2

/** v3 appends a whole-face descriptor after the region blocks. */
private const val VERSION_WHOLE_FACE = 3

private const val MAGIC_TEXT = "RCFTP2"

/** Each region's chromaticity block: `meanR`, `meanG`, `spreadR`, `spreadG`. */
private const val CHROMA_FLOATS = 4

/**
 * Bit of the uint16 presence field that carries the depth-check flag. The region bits occupy the
 * bits below it, one per [FaceRegion] entry.
 */
private const val DEPTH_CHECK_BIT = 15

/**
 * IEEE-754 binary32 width.
 */
private const val FLOAT_BYTES = 4

/**
 * Keeps the row's timestamp next to its decoded pack so later rows of the same employee can be
 * compared.
 */
private data class ActiveRow(val lastModifiedEpochMs: Long, val pack: FaceTemplatePack)

/**
 * Serialises a [FaceTemplatePack] to an opaque byte blob.
 *
 * The shape vector, every present region's descriptor and chromaticity block, and the optional
 * whole-face descriptor are written as big-endian IEEE-754 binary32 values. [decodePack] reads the
 * blob back.
 */
fun encodePack(pack: FaceTemplatePack): ByteArray {
    // Throws when present regions disagree on length, so a mixed set is never written.
    val descriptorLength = sharedDescriptorLength(pack.regions)
    val shapeId = SHAPE_MODEL_ID.toByteArray(Charsets.UTF_8)
    val encoderId = PART_ENCODER_MODEL_ID.toByteArray(Charsets.UTF_8)
    // Both IDs are written with a uint16 length prefix.
    require(shapeId.size <= 0xFFFF && encoderId.size <= 0xFFFF)

    val present = FaceRegion.entries.filter { it in pack.regions }
    val localDescriptor = descriptorLength
    val whole = pack.faceDescriptor
    val version = if (whole == null) VERSION_PARTS else VERSION_WHOLE_FACE
    // With no region present the length is zero, so a whole-face descriptor also needs at least
    // one region.
    require(whole == null || (localDescriptor > 0 && whole.size == localDescriptor)) {
        "Whole-face descriptor must match the part descriptor length"
    }
    // E.g. 10 shape floats, two regions of 128 and a 128 whole-face: 10 + 2*(128+4) + 128 = 402
    // floats.
    val floatCount = pack.shape.size + present.size * (localDescriptor + CHROMA_FLOATS) +
        (whole?.size ?: 0)
    val size = MAGIC.size +
        2 + // version (uint16)
        2 + shapeId.size +
        2 + encoderId.size +
        4 + // shapeLength    (int32)
        4 + // descriptorLength (int32, shared by every present region)
        2 + // regionsPresent (uint16 presence bitmap + depth flag)
        floatCount * FLOAT_BYTES
    // The header is 54 bytes for the current IDs: 6 + 2 + (2+17) + (2+15) + 4 + 4 + 2.
    val out = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN)

    out.put(MAGIC)
    out.putShort(version.toShort())
    putCountedUtf8(out, shapeId)
    putCountedUtf8(out, encoderId)
    out.putInt(pack.shape.size)
    out.putInt(localDescriptor)
    out.putShort(presenceBits(pack).toShort())

    for (v in pack.shape) out.putFloat(v.toFloat())

    // Each region's descriptor is followed by its chromaticity block, so a region's colour stays
    // adjacent to its descriptor.
    for (region in present) {
        val t = pack.regions.getValue(region)
        for (v in t.descriptor) out.putFloat(v.toFloat())
        out.putFloat(t.meanR.toFloat())
        out.putFloat(t.meanG.toFloat())
        out.putFloat(t.spreadR.toFloat())
        out.putFloat(t.spreadG.toFloat())
    }
    whole?.forEach { out.putFloat(it.toFloat()) }
    // Catches an over-sized allocation; an under-sized one has already thrown on put.
    check(!out.hasRemaining())
    return out.array()
}

/**
 * A serialised pack, or `null` if the blob is not one this build understands.
 *
 * Every malformed blob reads as `null`: an empty blob, a truncated header, a wrong magic, an
 * unknown version, a foreign model identity, an unknown presence bit, a length mismatch, or
 * trailing bytes. A buffer underflow missed by the explicit bounds checks also reads as `null`.
 */
fun decodePack(bytes: ByteArray): FaceTemplatePack? =
    try {
        // Only underflow maps to null; any other exception reaches the caller.
        decodeChecked(bytes)
    } catch (_: BufferUnderflowException) {
        null
    }

private fun decodeChecked(bytes: ByteArray): FaceTemplatePack? {
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
    if (buf.remaining() < MAGIC.size) return null
    val magic = ByteArray(MAGIC.size).also(buf::get)
    if (!magic.contentEquals(MAGIC)) return null
    if (buf.remaining() < 2) return null
    // Read as unsigned so a high bit cannot turn into a negative version.
    val version = buf.short.toInt() and 0xFFFF
    if (version != VERSION_PARTS && version != VERSION_WHOLE_FACE) return null
    val shapeId = readCountedUtf8(buf) ?: return null
    if (shapeId != SHAPE_MODEL_ID) return null
    val encoderId = readCountedUtf8(buf) ?: return null
    if (encoderId != PART_ENCODER_MODEL_ID) return null

    if (buf.remaining() < 4 + 4 + 2) return null
    val shapeLength = buf.int
    val descriptorLength = buf.int
    val presenceBits = buf.short.toInt() and 0xFFFF
    // Negative lengths are rejected here rather than left to the array allocation below, which
    // would throw outside the catch in decodePack.
    if (shapeLength < 0 || descriptorLength < 0) return null
    // With more than 15 regions the region bits would overlap the depth bit, so no blob decodes.
    if (FaceRegion.entries.size > 15) return null
    // Any bit other than the region bits and the depth bit reads as a foreign blob.
    val allowed = regionPresenceMask() or (1 shl DEPTH_CHECK_BIT)
    if (presenceBits and allowed.inv() != 0) return null

    // Regions come back in entry order, matching the order encodePack writes them.
    val present = FaceRegion.entries.filterIndexed { i, _ -> presenceBits and (1 shl i) != 0 }
    val localDescriptor = descriptorLength
    val wholeLength = if (version == VERSION_WHOLE_FACE) descriptorLength else 0
    // Mirrors encodePack: a whole-face descriptor needs a positive shared length.
    if (version == VERSION_WHOLE_FACE && descriptorLength <= 0) return null
    // Computed in Long so large stored lengths cannot wrap and slip past the size check.
    val expectedFloats = shapeLength.toLong() +
        present.size.toLong() * (localDescriptor.toLong() + CHROMA_FLOATS) +
        wholeLength
    // An exact match also rules out trailing bytes, and no read below can underflow.
    if (expectedFloats * FLOAT_BYTES != buf.remaining().toLong()) return null

    val shape = FloatArray(shapeLength) { buf.float }
    val regions = LinkedHashMap<FaceRegion, RegionTemplate>()
    for (region in present) {
        val descriptor = FloatArray(localDescriptor) { buf.float }
        regions[region] =
            RegionTemplate(
                descriptor = descriptor,
                meanR = buf.float,
                meanG = buf.float,
                spreadR = buf.float,
                spreadG = buf.float,
            )
    }
    val wholeDescriptor = if (wholeLength == 0) {
        null
    } else {
        FloatArray(wholeLength) { buf.float }
    }
    if (buf.hasRemaining()) return null

    return FaceTemplatePack(
        shape = shape,
        regions = regions,
        depthCheckPassed = presenceBits and (1 shl DEPTH_CHECK_BIT) != 0,
        faceDescriptor = wholeDescriptor,
    )
}

/**
 * Picks one pack per employee from a set of stored rows.
 *
 * Rows that are deleted or do not decode are skipped. Among the remaining rows of one employee the
 * one with the newest `lastModifiedEpochMs` wins; on a tie the later row wins.
 */
fun selectActivePacks(rows: List<StoredFaceRow>): Map<String, FaceTemplatePack> {
    val newest = LinkedHashMap<String, ActiveRow>()
    for (row in rows) {
        if (row.isDeleted) continue
        val pack = decodePack(row.templateData) ?: continue
        val previous = newest[row.employeeId]
        // Strictly older rows lose; an equal timestamp falls through, so the later row replaces
        // the earlier one.
        if (previous != null && row.lastModifiedEpochMs < previous.lastModifiedEpochMs) continue
        newest[row.employeeId] = ActiveRow(row.lastModifiedEpochMs, pack)
    }
    // Employees keep first-seen order; overwriting a key does not move it.
    return newest.mapValues { it.value.pack }
}

/**
 * The descriptor length shared by every present region, in floats.
 *
 * A set with mixed lengths is rejected. Zero means no region is present.
 */
private fun sharedDescriptorLength(regions: Map<FaceRegion, RegionTemplate>): Int {
    // Width comes from the first present region in entry order; any other present region must
    // match it.
    val present = FaceRegion.entries.mapNotNull { regions[it] }
    val width = present.firstOrNull()?.descriptor?.size ?: 0
    present.forEach {
        require(it.descriptor.size == width) {
            "Every present region must use the same descriptor length"
        }
    }
    return width
}

private fun presenceBits(pack: FaceTemplatePack): Int {
    // The region bits and the depth-check flag share one uint16.
    require(FaceRegion.entries.size <= 15) {
        "Presence bits share a uint16 with the depth-check flag"
    }
    var bits = if (pack.depthCheckPassed) 1 shl DEPTH_CHECK_BIT else 0
    FaceRegion.entries.forEachIndexed { i, region ->
        if (region in pack.regions) bits = bits or (1 shl i)
    }
    return bits
}

/** One bit per [FaceRegion] entry, in entry order. */
private fun regionPresenceMask(): Int {
    var mask = 0
    for (i in FaceRegion.entries.indices) mask = mask or (1 shl i)
    return mask
}

private fun putCountedUtf8(out: ByteBuffer, encoded: ByteArray) {
    // Sizes above 32767 wrap to a negative short; readCountedUtf8 masks it back to unsigned.
    out.putShort(encoded.size.toShort())
    out.put(encoded)
}

private fun readCountedUtf8(buf: ByteBuffer): String? {
    if (buf.remaining() < 2) return null
    val length = buf.short.toInt() and 0xFFFF
    // A truncated ID returns null instead of underflowing.
    if (buf.remaining() < length) return null
    return String(ByteArray(length).also(buf::get), Charsets.UTF_8)
}
