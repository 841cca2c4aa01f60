/*
 * Models a value that is either still loading or already loaded.
 */
package com.quavalia.core.domain

sealed interface Loadable<out T> {
    data object Loading : Loadable<Nothing>
    data class Loaded<T>(val value: T) : Loadable<T>
}
