/*
 * Extensions that transform a Result's success value while passing any Error through unchanged.
 */
package com.quavalia.core.domain.util

inline fun <T, E: Error, R> Result<T, E>.map(map: (T) -> R): Result<R, E> {
    return when(this) {
        is Result.Error -> Result.Error(error)
        is Result.Success -> Result.Success(map(data))
    }
}

/**
 * Maps to Unit, for example Success(5) becomes Success(Unit), while Error(e) stays Error(e).
 */
fun <T,E: Error> Result<T,E>.asEmptyDataResult(): Result<Unit, E> {
    return map {}
}
