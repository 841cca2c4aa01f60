/*
 * Stand-in for the app's backend: reads the Bloom filter a device sends with a clock reconcile
 * (the app's core.data.util.BloomFilter layout: m and k as big-endian ints, then the bits, bit i
 * in byte i/8 at bit i%8; hash i is XXHash32 seeded i, first four digest bytes big-endian).
 */
package stand.backend

import com.appmattus.crypto.Algorithm
import java.nio.ByteBuffer
import java.util.Base64

class BloomFilter private constructor(private val m: Int, private val k: Int, private val bits: ByteArray) {

    fun mightContain(element: String): Boolean {
        val bytes = element.toByteArray()
        return (0 until k).all { seed ->
            val d = Algorithm.XXHash32(seed).createDigest().digest(bytes)
            val hash = ByteBuffer.wrap(d, 0, 4).int.toLong() and 0xFFFFFFFFL
            val index = (hash % m).toInt()
            index / 8 < bits.size && (bits[index / 8].toInt() and (1 shl (index % 8))) != 0
        }
    }

    companion object {
        fun parseOrNull(base64: String?): BloomFilter? = try {
            val raw = Base64.getDecoder().decode(base64.orEmpty().trim())
            val buf = ByteBuffer.wrap(raw)
            val m = buf.int
            val k = buf.int
            if (m <= 0 || k <= 0) null else BloomFilter(m, k, raw.copyOfRange(8, raw.size))
        } catch (e: Exception) {
            null
        }
    }
}
