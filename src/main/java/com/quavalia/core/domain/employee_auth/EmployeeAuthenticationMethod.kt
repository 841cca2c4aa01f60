package com.quavalia.core.domain.employee_auth

/**
 * Represents the methods supported by an individual employee for authentication.
 * These options define which identification methods the employee can use.
 */
sealed interface EmployeeAuthenticationMethod {
    /**
     * None is a real value with code 0, not a missing setting.
     */
    data object None : EmployeeAuthenticationMethod {
        override fun toString(): String = "None"
    }
    data object Nfc : EmployeeAuthenticationMethod {
        override fun toString(): String = "Nfc"
    }
    data object Face : EmployeeAuthenticationMethod {
        override fun toString(): String = "Face"
    }
    /**
     * The combination is its own value, so each new combination needs its own object and mapper
     * code.
     */
    data object NfcOrFace : EmployeeAuthenticationMethod {
        override fun toString(): String = "NfcOrFace"
    }

}
