/*
 * Hashes a file's bytes with the platform MD5 digest and returns the result as a hex string for
 * checksum comparison.
 */
package com.quavalia.feature.updates.data

import java.io.File
import java.security.MessageDigest

/**
 * Computes the MD5 checksum of a downloaded file, to compare with the manifest's checksum.
 */
class MD5Calculator {
    /**
     * The MD5 digest of [file] as lowercase hex, read in blocks so large APKs are not held in memory.
     */
    fun calculateChecksum(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // %02x keeps leading zeros and prints negative bytes as unsigned, so each of the 16 digest
        // bytes gives two characters, 32 in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
