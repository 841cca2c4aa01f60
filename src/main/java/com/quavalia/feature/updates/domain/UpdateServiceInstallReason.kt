/*
 * Closed set of install-failure reasons; since it is sealed and every member is an object, a when
 * over it is exhaustive without an else branch.
 */
package com.quavalia.feature.updates.domain

sealed interface UpdateServiceInstallReason {
    data object UnknownError : UpdateServiceInstallReason

    data object Blocked : UpdateServiceInstallReason

    data object Aborted : UpdateServiceInstallReason

    data object InvalidPackage : UpdateServiceInstallReason

    data object Conflict : UpdateServiceInstallReason

    data object StorageFull : UpdateServiceInstallReason

    data object Incompatible : UpdateServiceInstallReason
}
