/*
 * Contract that supplies a base URL and a path as two separate Strings.
 */
package com.quavalia.core.domain.usecases

interface GetSocketUriUseCase {
    fun getPath(): String
    fun getBaseUrl(): String
}
