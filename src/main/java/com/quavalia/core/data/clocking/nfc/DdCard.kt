package com.quavalia.core.data.clocking.nfc

import android.nfc.tech.MifareClassic
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * The "DD record": found by walking the Mifare Classic card's own MAD v1
 * (Mifare Application Directory), NOT by scanning for the AID. The MAD lives in
 * sector 0 and is read with the MAD key; it maps each data sector to a 2-byte AID.
 * Sectors published to the DD AID are then read with the DD employee key.
 *
 * Wire format v1 (at most [RECORD_CAPACITY] bytes are read):
 * ```
 * magic "DE"  version=1  length  TLV...  crc16-le
 *   TLV = type(1)  len(1)  value(len)   (strict UTF-8)
 *   type 0x01 publicId  0x02 employeeNumber  0x03 firstName
 *        0x04 lastName  0x05 orgName
 *   unknown type -> skipped;  crc covers everything before it
 * ```
 */
public object DdCard {

    /** MAD v1 AID for the DD record. */
    public const val AID_EMPLOYEE: Int = 0xDD01

    /** Plaintext record capacity in bytes. */
    public const val RECORD_CAPACITY: Int = 288

    /** Key A of the MAD sector (sector 0). */
    public val KEY_MAD: ByteArray = byteArrayOf(
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
    )

    /** Key A of the DD employee sectors. */
    public val KEY_EMPLOYEE: ByteArray = byteArrayOf(
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
    )

    /**
     * Reads the DD record through the card's transceiver; a card without one maps to
     * [CardResult.NotDdConnect].
     */
    public fun read(card: NfcCard): CardResult {
        // A card without a transceiver is never connected.
        val transceiver = card.transceiver() ?: return CardResult.NotDdConnect
        return read(transceiver)
    }

    /**
     * Reads the DD record from a live [MifareClassic]. A null MFC (wrong/unsupported tech)
     * maps to [CardResult.NotDdConnect].
     */
    public fun read(mfc: MifareClassic?): CardResult {
        mfc ?: return CardResult.NotDdConnect
        return read(MifareClassicTransceiver(mfc))
    }

    /**
     * The whole read pipeline over a [CardTransceiver]; the transceiver is always closed.
     */
    internal fun read(tag: CardTransceiver): CardResult {
        try {
            tag.connect()

            // Sector 0 holds the MAD and authenticates with the MAD key.
            if (!tag.authenticateSectorWithKeyA(0, KEY_MAD)) {
                return CardResult.ReadFailed("MAD sector would not authenticate")
            }
            val mad1 = tag.readBlock(1)
            val mad2 = tag.readBlock(2)
            // MAD v1 lists only sectors 1..15, so bigger cards are capped at 15 and madAid stays
            // within its two blocks.
            val last = (tag.getSectorCount() - 1).coerceAtMost(15)
            val buf = ByteArray(RECORD_CAPACITY)
            var n = 0
            var claimedEmployeeSectors = 0

            for (s in 1..last) {
                if (madAid(mad1, mad2, s) != AID_EMPLOYEE) continue
                // Sectors are still counted once the buffer is full, but they are not
                // authenticated.
                claimedEmployeeSectors++
                if (n >= RECORD_CAPACITY) continue
                if (!tag.authenticateSectorWithKeyA(s, KEY_EMPLOYEE)) {
                    return CardResult.ReadFailed("sector $s would not authenticate")
                }

                // Only the three data blocks are read; block 3 is the sector trailer.
                val b0 = tag.sectorToBlock(s)
                for (b in 0..2) {
                    if (n >= RECORD_CAPACITY) break
                    val blk = tag.readBlock(b0 + b)
                    // 288 bytes is 6 sectors of 3 blocks of 16 bytes, so take is 16 unless the
                    // capacity changes.
                    val take = minOf(16, RECORD_CAPACITY - n)
                    // A block shorter than 16 bytes makes this throw, which becomes ReadFailed.
                    System.arraycopy(blk, 0, buf, n, take)
                    n += take
                }
            }
            // A card with no sector published to the DD AID is not a DD card, rather than a failed
            // read.
            if (claimedEmployeeSectors == 0) return CardResult.NotDdConnect
            val payload = buf.copyOf(n)
            // Bad magic, version, length or CRC also maps to NotDdConnect.
            val data = decode(payload) ?: return CardResult.NotDdConnect
            return CardResult.Ok(data)
        } catch (e: Exception) {
            // Exceptions outside the IOException contract, such as an out-of-range copy, also end
            // up as ReadFailed.
            return if (isStaleNfcTagException(e)) CardResult.TagRemoved
            else CardResult.ReadFailed(e.message ?: "IO error")
        } finally {
            // This runs on every path, including the early returns.
            tag.close()
        }
    }

    /** CRC-16/CCITT-FALSE. */
    public fun crc16(data: ByteArray, from: Int = 0, to: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in from until to) {
            crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
            repeat(8) {
                // Kotlin infix operators bind left to right, so the mask applies after the xor,
                // keeping 16 bits.
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 and 0xFFFF else crc shl 1 and 0xFFFF
            }
        }
        return crc
    }

    /**
     * MAD CRC-8 (poly 0x1D, init 0xC7) over bytes `1..15` of MAD block 1 then `0..15`
     * of MAD block 2.
     */
    public fun madCrc8(block1: ByteArray, block2: ByteArray): Int {
        fun step(crc0: Int, b: Byte): Int {
            var crc = crc0 xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) (crc shl 1) xor 0x1D and 0xFF else crc shl 1 and 0xFF
            }
            return crc
        }
        var crc = 0xC7
        // Byte 0 of block 1 holds the CRC itself, so it is left out.
        for (i in 1..15) crc = step(crc, block1[i])
        for (i in 0..15) crc = step(crc, block2[i])
        return crc
    }

    /** MAD AID of data [sector]: sectors 1..7 from MAD block 1, 8..15 from MAD block 2 (little-endian). */
    public fun madAid(block1: ByteArray, block2: ByteArray, sector: Int): Int =
        if (sector <= 0x07) {
            (block1[sector * 2].toInt() and 0xFF) or ((block1[sector * 2 + 1].toInt() and 0xFF) shl 8)
        } else {
            (block2[(sector - 0x08) * 2].toInt() and 0xFF) or ((block2[(sector - 0x08) * 2 + 1].toInt() and 0xFF) shl 8)
        }

    /** Decodes UTF-8 strictly; null on malformed or unmappable input. */
    private fun strictUtf8(b: ByteArray, from: Int, len: Int): String? = try {
        // Each call builds a new decoder, because a CharsetDecoder keeps state.
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(b, from, len))
            .toString()
    } catch (e: Exception) {
        null
    }

    /** Decode a plaintext payload; null on bad magic/version, length or CRC. */
    public fun decode(buf: ByteArray): CardData? {
        // A minimum of 6 bytes is the 4-byte header plus the CRC, with len 0.
        if (buf.size < 6 || buf[0] != 'D'.code.toByte() || buf[1] != 'E'.code.toByte() || buf[2] != 1.toByte()) return null
        val len = buf[3].toInt() and 0xFF
        // len is at most 255, so a record takes at most 261 of the 288 bytes. Any trailing bytes
        // are ignored.
        if (4 + len + 2 > buf.size) return null
        val want = (buf[4 + len].toInt() and 0xFF) or ((buf[4 + len + 1].toInt() and 0xFF) shl 8)
        if (crc16(buf, 0, 4 + len) != want) return null

        var publicId: String? = null
        var employeeNumber: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var orgName: String? = null
        // Only the first occurrence of each known type is taken.
        var claimed = 0
        var i = 4
        val end = 4 + len
        // A trailing TLV with too few bytes ends parsing, and fields already found are kept.
        while (i + 2 <= end) {
            val type = buf[i].toInt() and 0xFF
            val vlen = buf[i + 1].toInt() and 0xFF
            i += 2
            if (i + vlen > end) break
            val bit = when (type) {
                0x01 -> 0x01; 0x02 -> 0x02; 0x03 -> 0x04; 0x04 -> 0x08; 0x05 -> 0x10
                else -> { // unknown slot -> skipped
                    i += vlen; continue
                }
            }
            // Invalid UTF-8 still claims the slot, so the field stays null and later duplicates
            // are ignored.
            if (claimed and bit == 0) {
                claimed = claimed or bit
                strictUtf8(buf, i, vlen)?.let {
                    when (type) {
                        0x01 -> publicId = it
                        0x02 -> employeeNumber = it
                        0x03 -> firstName = it
                        0x04 -> lastName = it
                        0x05 -> orgName = it
                    }
                }
            }
            i += vlen
        }
        // Any field may be null, including all of them.
        return CardData(publicId, employeeNumber, firstName, lastName, orgName)
    }

    /**
     * Abstraction over the card tech used by [read]; [MifareClassicTransceiver] wraps a
     * live MifareClassic.
     */
    interface CardTransceiver {
        @Throws(IOException::class)
        fun connect()
        /** @return true if auth succeeded, false if it was refused. Throws on transport/IO failure (e.g. TagLostException). */
        @Throws(IOException::class)
        fun authenticateSectorWithKeyA(sector: Int, key: ByteArray): Boolean
        fun sectorToBlock(sector: Int): Int
        @Throws(IOException::class)
        fun readBlock(block: Int): ByteArray
        fun getSectorCount(): Int
        fun close()
    }

    /** Production [CardTransceiver] over a live MifareClassic. */
    internal class MifareClassicTransceiver(private val mfc: MifareClassic) : CardTransceiver {
        @Throws(IOException::class)
        override fun connect() = mfc.connect()
        override fun getSectorCount(): Int = mfc.sectorCount
        @Throws(IOException::class)
        override fun authenticateSectorWithKeyA(sector: Int, key: ByteArray): Boolean =
            mfc.authenticateSectorWithKeyA(sector, key)
        override fun sectorToBlock(sector: Int): Int = mfc.sectorToBlock(sector)
        @Throws(IOException::class)
        override fun readBlock(block: Int): ByteArray = mfc.readBlock(block)
        override fun close() { closeNfcQuietly { mfc.close() } }
    }
}
