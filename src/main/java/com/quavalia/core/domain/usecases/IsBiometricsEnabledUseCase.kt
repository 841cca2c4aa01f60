/*
 * Declares invoke as an operator, so an instance is called like a function returning Boolean.
 */
package com.quavalia.core.domain.usecases

interface IsBiometricsEnabledUseCase {
    operator fun invoke(): Boolean
}
