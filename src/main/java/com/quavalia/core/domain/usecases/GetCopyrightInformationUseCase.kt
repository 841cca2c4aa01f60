/*
 * Contract for one synchronous call that returns a String.
 */
package com.quavalia.core.domain.usecases

interface GetCopyrightInformationUseCase {
    fun execute(): String
}
