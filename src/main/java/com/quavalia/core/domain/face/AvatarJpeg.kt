/*
 * When the first three bytes match, this returns the same array, not a copy.
 */
package com.quavalia.core.domain.face

/**
 * The stored avatar of a face template when it is a JPEG (starts with the SOI marker FF D8 FF),
 * or null for older image data that is not one.
 */
fun ByteArray.avatarJpeg(): ByteArray? =
    takeIf {
        // The size test keeps short arrays from being indexed out of range.
        size >= 3 &&
            this[0] == 0xFF.toByte() &&
            this[1] == 0xD8.toByte() &&
            this[2] == 0xFF.toByte()
    }
