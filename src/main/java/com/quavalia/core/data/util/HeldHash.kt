package com.quavalia.core.data.util

import java.security.MessageDigest

object HeldHash {
    /**
     * HeldHash Algorithm:
     *
     * 1. Collect all natural keys:
     *    - "2025-07-12|ABC03"
     *    - "2025-07-13|ABC03"
     *    - "2025-07-12|DDVOL"
     *    - "2025-07-13|DDVOL"
     *    ...
     *
     * 2. Sort them alphabetically (ensures deterministic order):
     *    - "2025-07-12|ABC03"
     *    - "2025-07-12|DDVOL"
     *    - "2025-07-13|ABC03"
     *    - "2025-07-13|DDVOL"
     *    ...
     *
     * 3. Join with newline separator:
     *    string = "2025-07-12|ABC03\n2025-07-12|DDVOL\n2025-07-13|ABC03\n..."
     *
     * 4. Create SHA-256 hash as lowercase hex:
     *    heldHash = sha256(string)
     *    // e.g., "3f4a2b1c9d5e7f8a6b9c0d2e4f6a8b0c2d4e6f8a0b2c4d6e8f0a2b4c6d8e0f2a"
     */
    fun compute(naturalKeys: List<String>): String {
        // Sorting makes the hash independent of input order; duplicates are kept and change the
        // hash, and an empty list hashes the empty string.
        val joined = naturalKeys.sorted().joinToString("\n")
        // The result is always 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(joined.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
