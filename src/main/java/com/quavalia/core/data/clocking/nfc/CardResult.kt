package com.quavalia.core.data.clocking.nfc

/**
 * Parsed result of a tag read.
 */
sealed class CardResult {
    /** Tag is not a DD-connect card. */
    object NotDdConnect : CardResult()

    /** Read failed. */
    data class ReadFailed(val reason: String) : CardResult()

    /** Tag was removed. */
    object TagRemoved : CardResult()

    /** Card data read successfully. */
    data class Ok(val data: CardData) : CardResult()
}
