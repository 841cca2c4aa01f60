/*
 * Fields read from a scanned card; each defaults to null, so any may be missing.
 */
package com.quavalia.core.domain.cardscan

data class CardScanData(
    val publicId: String? = null,
    val employeeNumber: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val orgName: String? = null
)
