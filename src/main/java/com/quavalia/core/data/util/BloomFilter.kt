package com.quavalia.core.data.util

import com.appmattus.crypto.Algorithm
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.math.ceil
import kotlin.math.ln
import java.lang.Math.rint

/**
 * Standard Bloom Filter
 *
 * A probabilistic data structure for set membership tests.
 * False positives are possible, false negatives are not.
 *
 * @param m Size of the bloom filter in bits
 * @param k Number of hash functions
 */
class BloomFilter(
    val m: Int,
    val k: Int
) {
    // Store the filter data efficiently
    private val byteArray = ByteArray((m + 7) / 8)

    /**
     * Reads the first four digest bytes as a big-endian int; seeding XXHash32 with 0..k-1 gives
     * the k hash functions.
     */
    private fun hash(element: ByteArray, seed: Int): Int {
        val hashFactory = Algorithm.XXHash32(seed).createDigest()
        val hashBytes = hashFactory.digest(element)
        return ((hashBytes[3].toInt() and 0xFF) or
                ((hashBytes[2].toInt() and 0xFF) shl 8) or
                ((hashBytes[1].toInt() and 0xFF) shl 16) or
                ((hashBytes[0].toInt() and 0xFF) shl 24))
    }

    /**
     * Bit i lives in byte i/8 at bit i%8, counted from the least significant bit; the serialized
     * bytes depend on this layout.
     */
    private fun setBit(index: Int) {
        val byteIndex = index / 8
        val bitOffset = index % 8
        byteArray[byteIndex] = (byteArray[byteIndex].toInt() or (1 shl bitOffset)).toByte()
    }

    private fun getBit(index: Int): Boolean {
        val byteIndex = index / 8
        val bitOffset = index % 8
        return (byteArray[byteIndex].toInt() and (1 shl bitOffset)) != 0
    }

    /**
     * Add an element to the bloom filter
     */
    fun add(element: String) {
        val elementBytes = element.toByteArray()
        for (i in 0 until k) {
            val hashValue = hash(elementBytes, i)
            // Masking to an unsigned 32-bit value keeps the remainder in 0..m-1 even when the hash
            // is negative.
            val index = (hashValue.toLong() and 0xFFFFFFFFL) % m
            setBit(index.toInt())
        }
    }

    /**
     * Check if an element might be in the set
     *
     * @return true if element might be in the set, false if definitely not in set
     */
    fun mightContain(element: String): Boolean {
        val elementBytes = element.toByteArray()
        // Must use the same seeds in the same order as add, or stored elements would read as
        // absent.
        for (i in 0 until k) {
            val hashValue = hash(elementBytes, i)
            val index = (hashValue.toLong() and 0xFFFFFFFFL) % m
            if (!getBit(index.toInt())) {
                return false
            }
        }
        return true
    }

    /**
     * Layout is m then k as big-endian ints, then the bit bytes; m = 100 gives 4 + 4 + 13 = 21
     * bytes.
     */
    fun toBase64String(): String {
        // Create a byte array to hold the serialized data
        // 4 bytes for m + 4 bytes for k + bits array
        val mBytes = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(this.m).array()
        val kBytes = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(this.k).array()
        val combined = mBytes + kBytes + byteArray
        
        return Base64.getEncoder().encodeToString(combined)
    }

    companion object {
        /**
         * Create an optimally sized Bloom Filter from a list of elements
         * @param elements List of elements to add to the filter
         * @param n Expected number of elements in the filter (the actual size is used if larger, default 10,000)
         * @param p Maximum false positive rate (default 1% or 0.01)
         * @return A configured and populated BloomFilter
         */
        fun createOptimalFromElementList(
            elements: List<String>,
            n: Int = 10_000,
            p: Double = 0.01
        ): BloomFilter {
            // Use n or the actual size - whichever is larger
            val realN = maxOf(n, elements.size)
            
            // Only reached when n is 0 and the list is empty.
            if (realN == 0) {
                throw IllegalArgumentException("Filter cannot be empty")
            }
            
            if (p <= 0.0 || p >= 1.0) {
                throw IllegalArgumentException("Error rate p must be between 0 and 1")
            }

            // Calculate optimal filter size
            val m = ceil(-(realN * ln(p)) / (ln(2.0) * ln(2.0))).toInt()

            // Calculate optimal number of hash functions
            val k = rint((m.toDouble() / realN) * ln(2.0)).toInt()

            val filter = BloomFilter(m, k)

            // Add all elements to the filter
            for (element in elements) {
                filter.add(element)
            }

            return filter
        }

        /**
         * Create a BloomFilter from a Base64 encoded string
         */
        fun fromBase64String(base64String: String): BloomFilter {
            val combined = Base64.getDecoder().decode(base64String)

            // Read m and k from the beginning of the byte array
            val m = java.nio.ByteBuffer.wrap(combined, 0, 4).int
            val k = java.nio.ByteBuffer.wrap(combined, 4, 4).int

            // Extract the rest as the bits array
            val byteArray = combined.copyOfRange(8, combined.size)

            // Create and return our custom object
            val filter = BloomFilter(m, k)
            // Throws if the payload has more bit bytes than (m + 7) / 8; a shorter payload leaves
            // the remaining bits clear.
            byteArray.copyInto(filter.byteArray)
            return filter
        }
    }
}
