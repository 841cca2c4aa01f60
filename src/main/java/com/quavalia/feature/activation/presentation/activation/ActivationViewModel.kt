package com.quavalia.feature.activation.presentation.activation

/**
 * The build type name as a literal; renaming that build type needs this changed too.
 */
private const val DEBUG_HOOKS_BUILD_TYPE = "environmentDevelopment"
