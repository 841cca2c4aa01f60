/*
 * Distinguishes counted units from weight; Double.toString uses it to choose between plain and kg
 * formatting.
 */
package com.quavalia.core.domain

sealed interface UnitType {
    data object Units : UnitType
    data object Weight : UnitType
}
