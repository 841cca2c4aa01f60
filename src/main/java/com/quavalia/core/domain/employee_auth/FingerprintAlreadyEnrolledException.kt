/*
 * Exception thrown when a fingerprint is already enrolled, with fixed message.
 */
package com.quavalia.core.domain.employee_auth

class FingerprintAlreadyEnrolledException : Exception("Fingerprint already enrolled")
