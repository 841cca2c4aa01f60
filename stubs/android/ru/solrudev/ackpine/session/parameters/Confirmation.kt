/*
 * Stand-in for ackpine's ru.solrudev.ackpine.session.parameters.Confirmation (ackpine is not
 * served here).
 */
package ru.solrudev.ackpine.session.parameters

/** When the user is asked to confirm a session. */
enum class Confirmation { IMMEDIATE, DEFERRED }
