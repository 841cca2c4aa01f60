@file:JvmName("BackendSelectionKt")

package com.quavalia.core.data.backend

import com.quavalia.core.domain.backend.BackendKind

/**
 * Picks the variant for the active [BackendKind] — [dd] for DD Connect, [rc] otherwise.
 */
internal fun <T> selectByBackend(kind: BackendKind, dd: () -> T, rc: () -> T): T =
    if (kind == BackendKind.DDConnect) dd() else rc()
