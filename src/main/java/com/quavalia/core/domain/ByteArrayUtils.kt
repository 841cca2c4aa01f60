package com.quavalia.core.domain

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteArrayUtils {
  companion object {
    /**
     * Native byte order, so the bytes must come from a platform with the same order. Trailing
     * bytes that do not fill a float are dropped: 10 bytes give 2 floats.
     */
    fun byteArrayToFloatArray(byteArray: ByteArray): FloatArray =
      ByteBuffer.wrap(byteArray)
        .apply { order(ByteOrder.nativeOrder()) }
        .let { byteBuffer -> FloatArray(size = byteArray.size / Float.SIZE_BYTES).also { byteBuffer.asFloatBuffer().get(it) } }

    fun floatArrayToByteArray(floatArray: FloatArray): ByteArray =
      ByteBuffer.allocate(floatArray.size * Float.SIZE_BYTES)
        .apply { order(ByteOrder.nativeOrder()) }
        .also { byteBuffer -> floatArray.forEach { byteBuffer.putFloat(it) } }
        .array()


    /**
     * Pack a list of ByteArray into a single ByteArray with a specific format.
     */
    fun packByteArrays(vararg arrays: ByteArray): ByteArray {
      // Layout is a 6-byte prefix, a big-endian Int count, one Int length per array, then the
      // contents. Two arrays of 3 and 5 bytes pack to 6+4+8+8 = 26 bytes.
      val baos = ByteArrayOutputStream()
      val dos = DataOutputStream(baos)
      // Write the format prefix
      dos.write("RCFTP1".toByteArray(Charsets.US_ASCII))
      // Write the number of arrays
      dos.writeInt(arrays.size)
      // Write the size of each array
      arrays.forEach { dos.writeInt(it.size) }
      // Write the actual content of the arrays
      arrays.forEach { dos.write(it) }
      dos.flush()
      return baos.toByteArray()
    }

    /**
     * Unpack a ByteArray back into a list of ByteArray.
     * Returns an empty list if decoding fails.
     */
    fun unpackByteArrays(packed: ByteArray): List<ByteArray> = try {
      val bais = ByteArrayInputStream(packed)
      val dis = DataInputStream(bais)
      // Read and validate the format prefix
      val prefixBytes = ByteArray(6) // "RCFTP1" is 6 bytes
      try {
        dis.readFully(prefixBytes)
      } catch (e: EOFException) {
        throw IllegalArgumentException("Invalid packed data: Missing prefix")
      }
      val expectedPrefix = "RCFTP1".toByteArray(Charsets.US_ASCII)
      if (!prefixBytes.contentEquals(expectedPrefix)) {
        throw IllegalArgumentException("Invalid packed data: Prefix mismatch")
      }

      // Read the number of arrays
      val numArrays = try {
        // A negative count makes IntArray throw, which yields an empty list.
        dis.readInt()
      } catch (e: EOFException) {
        throw IllegalArgumentException("Invalid packed data")
      }
      // Read the size of each array
      val lengths = IntArray(numArrays) { dis.readInt().also { length ->
          if (length > 512_000) {
              throw IllegalArgumentException("Unpacked array exceeds 500KB limit")
          }
      } }

      // Read the content of each array
      lengths.map { length ->
        ByteArray(length).also { array ->
          try {
            dis.readFully(array)
          } catch (e: EOFException) {
            throw IllegalArgumentException("Incomplete data")
          }
        }
      }
    } catch (e: Exception) {
      // Any failure gives an empty list, the same result as unpacking a pack of zero arrays.
      emptyList()
    }
  }
}
