/*
 * Fixed file names for the employee, piecework lookup and biometric template data files.
 */
package com.quavalia.feature.data_management.domain

const val EMPLOYEE_FILE_NAME = "RemoteClockingEmployees.dat"
const val LOOKUP_FILE_NAME = "RemoteClockingPieceworkLookups.dat"
const val TEMPLATE_FILE_NAME = "RemoteClockingBiometricTemplates.dat"
