/*
 * Holds a bit set's size together with its content, carried as a String.
 */
package com.quavalia.core.domain.util

data class ExportedBitSet(val size: Int, val content: String)
