/*
 * Serializable holder for an id and a rev string, nothing more.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

@Serializable
data class CreateTemplateResponse(val id: String, val rev: String)
