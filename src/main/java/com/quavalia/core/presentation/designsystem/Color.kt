/*
 * Defines the app's fixed colours as fully opaque ARGB constants (alpha byte FF in each value),
 * grouped per hue into five steps from Lighter to Darker, plus monochrome, surface and text
 * colours. The colour scheme file maps some of them to Material 3 roles, and the rest can be used
 * directly.
 */
package com.quavalia.core.presentation.designsystem

import androidx.compose.ui.graphics.Color

// Green palette
val RemoteClockingGreenLighter = Color(0xFFC8E6C9)
val RemoteClockingGreenLight = Color(0xFF66BB6A)
/**
 * Used as the primary colour of the Material colour scheme.
 */
val RemoteClockingGreenMain = Color(0xFF4CAF50)
val RemoteClockingGreenDark = Color(0xFF43A047)
val RemoteClockingGreenDarker = Color(0xFF1B5E20)

// Blue palette
val RemoteClockingBlueLighter = Color(0xFFBBDEFB)
val RemoteClockingBlueLight = Color(0xFF4CA1D0)
/**
 * Used as the tertiary colour of the scheme.
 */
val RemoteClockingBlueMain = Color(0xFF2196F3)
val RemoteClockingBlueDark = Color(0xFF1E88E5)
val RemoteClockingBlueDarker = Color(0xFF0D47A1)

// Blue Grey palette (Secondary)
val RemoteClockingBlueGreyLighter = Color(0xFFCFD8DC)
val RemoteClockingBlueGreyLight = Color(0xFF78909C)
val RemoteClockingBlueGreyMain = Color(0xFF607D8B)
/**
 * Used as the secondary colour of the scheme.
 */
val RemoteClockingBlueGreyDark = Color(0xFF546E7A)
val RemoteClockingBlueGreyDarker = Color(0xFF263238)

// Amber palette
val RemoteClockingAmberLighter = Color(0xFFFFECB3)
val RemoteClockingAmberLight = Color(0xFFFFCA28)
val RemoteClockingAmberMain = Color(0xFFFFC107)
val RemoteClockingAmberDark = Color(0xFFFFB300)
val RemoteClockingAmberDarker = Color(0xFFFF6F00)

// Red palette (Error)
val RemoteClockingRedLighter = Color(0xFFFFCDD2)
val RemoteClockingRedLight = Color(0xFFEF5350)
/**
 * Used as the error colour of the scheme.
 */
val RemoteClockingRedMain = Color(0xFFF44336)
val RemoteClockingRedDark = Color(0xFFE53935)
val RemoteClockingRedDarker = Color(0xFFB71C1C)

// Purple palette
val RemoteClockingPurpleLighter = Color(0xFFE1B9D9)
val RemoteClockingPurpleLight = Color(0xFFCD88FF)
val RemoteClockingPurpleMain = Color(0xFFA754B4)
val RemoteClockingPurpleDark = Color(0xFF5D2A6B)
val RemoteClockingPurpleDarker = Color(0xFF3E2249)

// Neutral Grey palette
val RemoteClockingGreyLighter = Color(0xFFF9FAFB)
val RemoteClockingGreyLight = Color(0xFFC4CDD5)
val RemoteClockingGreyMain = Color(0xFF919EAB)
val RemoteClockingGreyDark = Color(0xFF637381)
val RemoteClockingGreyDarker = Color(0xFF161C24)

// Monochrome
val RemoteClockingBlack = Color(0xFF000000)
/**
 * Used in the scheme as onPrimary, onTertiary, background and surfaceContainer.
 */
val RemoteClockingWhite = Color(0xFFFFFFFF)

// Surface and text colors
val RemoteClockingNeutral = Color(0xFFF4F6F8)
/**
 * Used in the scheme as the content colour on background, surface and primary containers.
 */
val RemoteClockingTextPrimary = Color(0xFF212B36)
/**
 * Holds the same value as RemoteClockingGreyDark.
 */
val RemoteClockingTextSecondary = Color(0xFF637381)
/**
 * Holds the same value as RemoteClockingGreyMain.
 */
val RemoteClockingTextDisabled = Color(0xFF919EAB)
