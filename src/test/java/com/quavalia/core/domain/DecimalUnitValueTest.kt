/*
 * Checks that formatted numbers drop their decimals when whole and keep two rounded places
 * otherwise, even across back-to-back calls.
 */
package com.quavalia.core.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class DecimalUnitValueTest {
    @Test
    fun `whole values drop decimals and fractions keep two after a whole one`() {
        assertEquals("3 kg", 3.0.formatAsWeight())
        // 12345.678 rounds to .68, and a space separates the thousands.
        assertEquals("12 345.68", 12345.678.formatAsUnits())
        // The shared formatter must not keep two fraction digits from the call before.
        assertEquals("7", 7.0.toString(UnitType.Units))
    }
}
