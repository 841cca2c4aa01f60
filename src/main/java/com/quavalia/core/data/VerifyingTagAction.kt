package com.quavalia.core.data

/**
 * Represents an action for processing an NFC tag that is in the verifying state.
 *
 * This class provides a suspending operator invoke function which processes the NFC tag
 * associated with the provided `Verifying` state by delegating handling to the `processTag` function.
 *
 * @param impl The implementation class used to handle the processing logic of NFC tags.
 * @param verifying The verifying state containing the NFC tag and timestamp information.
 */
internal class VerifyingTagAction(
    private val impl: NfcAuthenticatorImpl,
    private val verifying: NfcAuthenticatorImpl.State.Verifying
) {

    suspend operator fun invoke() {
        // Tag and timestamp come from the Verifying instance given at construction, not from the
        // state machine's current state.
        val tag = verifying.tag
        val timestamp = verifying.timestamp
        impl.processTag(tag, timestamp)
    }
}
