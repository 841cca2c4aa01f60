/*
 * Reports biometrics as enabled, and invoke never returns false.
 */
package com.quavalia.remoteclocking.usecases

import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase

class IsBiometricsEnabledUseCaseImpl : IsBiometricsEnabledUseCase {
    override fun invoke(): Boolean = true
}
