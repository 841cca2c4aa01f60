package com.quavalia.core.data.backend

/**
 * Names of the preference file and keys that hold the active backend settings.
 */
internal object BackendPrefs {

    /** The preference file holding the active backend kind and URL. */
    const val FILE_NAME = "activation_info"

    /** The preference key naming the active [com.quavalia.core.domain.backend.BackendKind]. */
    const val KEY_BACKEND_KIND = "KEY_BACKEND_KIND"

    /** The preference key holding the backend base URL. */
    const val KEY_BASE_URL = "KEY_BASE_URL"
}
