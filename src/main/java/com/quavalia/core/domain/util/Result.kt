/*
 * Two-case outcome type; Nothing in the unused parameter lets Success or Error fit any Result
 * through covariance.
 */
package com.quavalia.core.domain.util

sealed interface Result<out D, out E: Error> {
    data class Success<D>(val data: D): Result<D, Nothing>
    /**
     * The bound is fully qualified because this nested Error class shadows the marker interface's
     * name.
     */
    data class Error<E: com.quavalia.core.domain.util.Error>(val error: E): Result<Nothing, E>
}
