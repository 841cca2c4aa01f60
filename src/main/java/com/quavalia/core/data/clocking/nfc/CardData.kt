package com.quavalia.core.data.clocking.nfc

/**
 * Card data read from a tag; each field is null when the tag lacks it.
 */
data class CardData(
    val publicId: String? = null,
    val employeeNumber: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val orgName: String? = null,
)
