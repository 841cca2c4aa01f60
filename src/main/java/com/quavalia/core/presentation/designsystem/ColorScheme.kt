/*
 * Builds the app's Material 3 light colour scheme from the palette constants, setting only the
 * roles named here.
 */
package com.quavalia.core.presentation.designsystem

import androidx.compose.material3.lightColorScheme

/**
 * Unnamed roles, such as onSecondary, onError and onTertiaryContainer, keep the lightColorScheme
 * defaults instead of palette colours.
 */
val RemoteClockingColorScheme = lightColorScheme(
    primary = RemoteClockingGreenMain,
    onPrimary = RemoteClockingWhite,
    primaryContainer = RemoteClockingGreenLighter,
    onPrimaryContainer = RemoteClockingTextPrimary,

    secondary = RemoteClockingBlueGreyDark,
    secondaryContainer = RemoteClockingBlueGreyLighter,

    tertiary = RemoteClockingBlueMain,
    onTertiary = RemoteClockingWhite,
    tertiaryContainer = RemoteClockingBlueLighter,

    background = RemoteClockingWhite,
    onBackground = RemoteClockingTextPrimary,
    surface = RemoteClockingNeutral,
    onSurface = RemoteClockingTextPrimary,
    onSurfaceVariant = RemoteClockingTextSecondary,

    error = RemoteClockingRedMain,

    surfaceContainer = RemoteClockingWhite,
)
