/*
 * Converts the four authentication methods to and from integer codes 0 to 3. Encoding covers every
 * case of the sealed interface, so it cannot fail. Decoding any other integer, such as 4 or -1,
 * throws IllegalArgumentException.
 */
package com.quavalia.core.domain.employee_auth

fun EmployeeAuthenticationMethod.fromAuthenticationTemplateType(): Int =
    when (this) {
        EmployeeAuthenticationMethod.None -> 0
        EmployeeAuthenticationMethod.Nfc -> 1
        EmployeeAuthenticationMethod.Face -> 2
        EmployeeAuthenticationMethod.NfcOrFace -> 3
    }

fun Int.toEmployeeAuthenticationMethod(): EmployeeAuthenticationMethod =
    when (this) {
        0 -> EmployeeAuthenticationMethod.None
        1 -> EmployeeAuthenticationMethod.Nfc
        2 -> EmployeeAuthenticationMethod.Face
        3 -> EmployeeAuthenticationMethod.NfcOrFace
        else -> throw IllegalArgumentException("Invalid EmployeeAuthenticationMethod value: $this")
    }
