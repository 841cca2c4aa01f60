/*
 * Stand-in for ackpine's ru.solrudev.ackpine.installer.InstallFailure (ackpine is not served here):
 * the causes of a failed install, one per android.content.pm.PackageInstaller failure status.
 */
package ru.solrudev.ackpine.installer

import ru.solrudev.ackpine.session.Failure

/** Why an install failed. */
sealed class InstallFailure(val message: String?) : Failure {
    class Generic(message: String?) : InstallFailure(message)
    class Aborted(message: String?) : InstallFailure(message)
    class Blocked(message: String?) : InstallFailure(message)
    class Conflict(message: String?) : InstallFailure(message)
    class Incompatible(message: String?) : InstallFailure(message)
    class Invalid(message: String?) : InstallFailure(message)
    class Storage(message: String?) : InstallFailure(message)
    class Exceptional(val exception: Exception) : InstallFailure(exception.message)

    override fun toString(): String = "${javaClass.simpleName}($message)"
}
