/*
 * A closed set of template kinds; Face is the only one.
 */
package com.quavalia.core.domain.employee_auth

sealed interface AuthenticationTemplateType {
    data object Face : AuthenticationTemplateType {
        override fun toString(): String = "Face"
    }
}
