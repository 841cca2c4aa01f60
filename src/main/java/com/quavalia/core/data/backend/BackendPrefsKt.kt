@file:JvmName("BackendPrefsKt")

package com.quavalia.core.data.backend

import com.quavalia.core.domain.backend.BackendKind

/**
 * The persisted kind wire → [BackendKind]. An unknown or absent value maps to [BackendKind.RC].
 */
internal fun parseBackendKind(raw: String?): BackendKind =
    if (raw == "DDConnect") BackendKind.DDConnect else BackendKind.RC
