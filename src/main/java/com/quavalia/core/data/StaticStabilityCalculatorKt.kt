/*
 * High sensitivity pairs a longer buffer with a tighter relative tolerance.
 */
@file:JvmName("StaticStabilityCalculatorKt")

package com.quavalia.core.data

const val FLUCTUATION_TOLERANCE_HIGH = 0.01

const val BUFFER_SIZE_HIGH = 10

const val FLUCTUATION_TOLERANCE_LOW = 0.3

const val BUFFER_SIZE_LOW = 5
