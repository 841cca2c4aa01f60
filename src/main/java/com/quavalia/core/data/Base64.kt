/*
 * Converts byte arrays to and from Base64 text using Android's DEFAULT flags, which line-wrap the
 * encoded output.
 */
package com.quavalia.core.data

import android.util.Base64

fun encodeToBase64(byteArray: ByteArray): String = Base64.encodeToString(byteArray, Base64.DEFAULT)
fun decodeFromBase64(encodedString: String): ByteArray = Base64.decode(encodedString, Base64.DEFAULT)
