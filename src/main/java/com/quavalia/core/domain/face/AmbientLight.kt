/*
 * Every method locks on the object, so publishers and readers on different threads see one
 * consistent map.
 */
package com.quavalia.core.domain.face

/**
 * Latest ambient light level (lux) published by the screens that listen to the light sensor.
 * Each publisher is keyed by its owner; the most recent reading of a current owner wins.
 */
object AmbientLight {
    /**
     * Insertion order is what makes the last entry the newest.
     */
    private val readings = LinkedHashMap<Any, Float>()

    @Synchronized
    fun publish(owner: Any, lux: Float) {
        // Re-inserting moves the owner to the end, so the last entry is always the newest reading.
        readings.remove(owner)
        readings[owner] = lux
    }

    @Synchronized
    fun clear(owner: Any) {
        // Once an owner clears, latest falls back to the newest reading among the remaining
        // owners.
        readings.remove(owner)
    }

    /** The newest reading, or NaN when no owner publishes. */
    @Synchronized
    fun latest(): Float = readings.values.lastOrNull() ?: Float.NaN
}
