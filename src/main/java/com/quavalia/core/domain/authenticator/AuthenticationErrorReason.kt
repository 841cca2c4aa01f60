/*
 * Lists why authentication can fail, as singleton cases of a sealed interface so that matches can
 * be exhaustive.
 */
package com.quavalia.core.domain.authenticator

sealed interface AuthenticationErrorReason {
  object InvalidTag : AuthenticationErrorReason
  object UnsupportedTagType : AuthenticationErrorReason
  object UnknownEmployee : AuthenticationErrorReason
  object GeneralFailure : AuthenticationErrorReason
}
