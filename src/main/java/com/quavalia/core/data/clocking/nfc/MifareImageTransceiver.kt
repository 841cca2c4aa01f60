/*
 * Emulates a MIFARE Classic card in memory so DdCard can read a stored image. The constructor
 * copies the image and derives the sector count from its size. Authentication compares a key with
 * the first six bytes of the sector trailer. Reads succeed only for blocks in the last sector that
 * passed authentication. A failed authentication clears that state, so later reads throw
 * IOException.
 */
package com.quavalia.core.data.clocking.nfc

import java.io.IOException

/**
 * In-memory [DdCard.CardTransceiver] over a raw MIFARE Classic card image (1K/4K).
 *
 * Supports key-A authentication only. Sector trailers are virtualized —
 * key A reads as zeros, matching MIFARE Classic key-A read protection;
 * access bits are not modeled.
 */
class MifareImageTransceiver(
    image: ByteArray
) : DdCard.CardTransceiver {

    /**
     * The copy keeps later changes to the caller's array from affecting reads.
     */
    private val image = image.copyOf()
    private var authenticatedSector = -1

    private val sectorCount = when (image.size) {
        SIZE_1K -> 16
        SIZE_4K -> 40
        else -> throw IllegalArgumentException("card image must be $SIZE_1K or $SIZE_4K bytes")
    }

    override fun getSectorCount(): Int = sectorCount

    override fun connect() {}

    override fun authenticateSectorWithKeyA(sector: Int, key: ByteArray): Boolean {
        if (sector !in 0 until sectorCount) return false
        // For example, sector 35 starts at block 176 and spans 16 blocks, so its trailer is block
        // 191 at byte offset 3056.
        val trailerOffset = (sectorToBlock(sector) + blockCount(sector) - 1) * BLOCK
        val ok = image.copyOfRange(trailerOffset, trailerOffset + 6).contentEquals(key)
        authenticatedSector = if (ok) sector else -1
        return ok
    }

    /**
     * Sectors 0 to 31 hold 4 blocks each (128 blocks), and sectors 32 to 39 hold 16 each, giving
     * 256 blocks and 4096 bytes.
     */
    override fun sectorToBlock(sector: Int): Int =
        if (sector < 32) sector * 4 else 128 + (sector - 32) * 16

    @Throws(IOException::class)
    override fun readBlock(block: Int): ByteArray {
        val sector = blockToSector(block)
        // Blocks past the image map to sector 40 or higher, which is never authenticated, so they
        // fail here.
        if (sector != authenticatedSector) throw IOException("block $block: sector not authenticated")
        val data = image.copyOfRange(block * BLOCK, block * BLOCK + BLOCK)
        if (block == sectorToBlock(sector) + blockCount(sector) - 1) {
            data.fill(0, fromIndex = 0, toIndex = 6)   // key A reads as 00, as on hardware
        }
        return data
    }

    override fun close() {}

    private fun blockCount(sector: Int) = if (sector < 32) 4 else 16
    private fun blockToSector(block: Int) = if (block < 128) block / 4 else 32 + (block - 128) / 16

    companion object {
        const val BLOCK = 16
        const val SIZE_1K = 1024
        const val SIZE_4K = 4096

        fun isValidSize(size: Int) = size == SIZE_1K || size == SIZE_4K
    }
}
