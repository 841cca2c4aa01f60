/*
 * Stand-in for ackpine's install parameters DSL and InstallerType (ackpine is not served here).
 */
package ru.solrudev.ackpine.installer.parameters

import ru.solrudev.ackpine.session.parameters.Confirmation

/** Which platform installer API performs the install. */
enum class InstallerType { INTENT_BASED, SESSION_BASED }

/** Options of an install session. */
class InstallParametersDsl {
    var confirmation: Confirmation = Confirmation.DEFERRED
    var installerType: InstallerType = InstallerType.SESSION_BASED
    var requireUserAction: Boolean = true
}
