package com.quavalia.core.data.face

/** The 192×192 eye-aligned face crop and the transform that maps source pixels into it. */
internal class AlignedFace(val pixels: IntArray, val similarity: Similarity2)
