/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.quavalia.core.data

class FaceRegistrationServiceImplExternalSyntheticBackportWithForwarding0
