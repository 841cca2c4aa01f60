/*
 * Suspending contract that imports biometric templates from a URI string and returns a Boolean.
 */
package com.quavalia.feature.data_management.domain

interface ImportBiometricTemplatesUseCase {
     suspend fun importData(context: Any?, uri: String): Boolean
}
